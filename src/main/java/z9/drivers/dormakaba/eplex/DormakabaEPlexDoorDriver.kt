package z9.drivers.dormakaba.eplex

import java.sql.Date
import java.sql.Time
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.Calendar
import java.util.UUID

import org.hibernate.Session
import org.joda.time.DateTime

import z9.db.DbFacade
import z9.drivers.CommOfflineReasonException
import z9.drivers.ControllerOfflineException
import z9.drivers.DriverBase
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.access.RestrictionEvaluator
import z9.drivers.access.SchedsOrAlways
import z9.drivers.apisync.ApiSyncTaskElement
import z9.drivers.apisync.DoorApiSyncDriverBase
import z9.drivers.apisync.DriverManagedStateDistributor
import z9.drivers.apisync.UnusedApiSyncPollEvtsIterator
import z9.drivers.apisync.UnusedApiSyncSelectiveDeleteIterator
import z9.drivers.dormakaba.eplex.api.DormakabaEPlexApi
import z9.drivers.dormakaba.eplex.api.DormakabaEPlexApiCache
import z9.drivers.dormakaba.eplex.api.om.FunctionTypes
import z9.drivers.dormakaba.eplex.api.om.LockCredentialDto
import z9.drivers.dormakaba.eplex.api.om.LockHolidayDto
import z9.drivers.dormakaba.eplex.api.om.LockScheduleDto
import z9.drivers.dormakaba.eplex.api.om.LockSettingsDto
import z9.drivers.dormakaba.eplex.api.om.UserTypes
import z9.drivers.sync.SyncUpdateSpec
import z9.meta.ObjectModel
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.cred.Cred
import z9.om.cred.priv.DoorAccessPriv
import z9.om.credholder.CredHolder
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.types.Controller
import z9.om.dev.types.DevGroup
import z9.om.dev.types.Door
import z9.om.sched.Sched
import z9.om.sched.SchedDay
import z9.om.sched.SchedElement
import z9.om.sync.SyncObjSubType
import z9.om.sync.SyncObjType
import z9.util.Dates
import z9.util.Logging

private val logger = Logging.getLogger(DormakabaEPlexDoorDriver::class.java)

/**
 * Door driver for Dormakaba ePlex locks.
 *
 * Each credential, schedule or holiday change is turned into a complete lock
 * settings payload (all credentials, schedules and holidays), which is pushed
 * to the lock via [DormakabaEPlexApi.lockConfigure].
 *
 * The API, cache and domain2api are shared from the integration controller.
 * Credential IDs are stored as the remoteTag in the sync state tracker.
 *
 * @param integrationDriver The parent integration driver handling the gateway connection
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class DormakabaEPlexDoorDriver(
    private val integrationDriver: DormakabaEPlexDriver,
) : DoorApiSyncDriverBase<
        DormakabaEPlexApi,
        DormakabaEPlexApiCache,
        Domain2DormakabaEplex,
        UnusedApiSyncSelectiveDeleteIterator,
        UnusedApiSyncPollEvtsIterator,
        DormakabaEPlexDoorStateExtension,
        >(
    devPlatform = DevPlatform.DORMAKABA_EPLEX,
    driverDescr = "Dormakaba ePlex Door Driver",
    devModRequired = DevMod.DOOR_DORMAKABA_EPLEX,
    syncObjTypes = arrayOf(
        SyncObjType.CRED,
        SyncObjType.CRED_HOLDER,
        SyncObjType.PRIV,
        SyncObjType.SCHED,
        SyncObjType.HOL,
    ),
    syncObjSubTypes = setOf(
        SyncObjSubType.CRED_DOOR,
        SyncObjSubType.PRIV_DOOR,
        SyncObjSubType.SCHED_ACCESS,
        SyncObjSubType.SCHED_DOOR_MODE,
    ),
    syncObjType2sortOrder = mapOf(
        SyncObjType.CRED to 100,
        SyncObjType.SCHED to 100,
    ),
    integrationDevPlatform = DevPlatform.DORMAKABA_EPLEX,
    proxyForClass = 0,
    proxyForSys = 0,
    canDeleteSelectively = true,
    credLogger = logger,
) {
    // Defaults to one executor thread when the config leaves it unset.
    override val numExecutorThreads: Int
        get() = daemonGlobals.daemonConfig.dormakabaEPlexDriverConfig.numExecutorThreads ?: 1

    /**
     * Re-triggers the "AddDoorStates" task on the executor.
     */
    internal fun triggerAddDoorStates() {
        getExecutor().submit(null, AddDoorStatesTask(this))
    }

    override fun getDriverManagedStateDistributorToUse(): DriverManagedStateDistributor =
        integrationDriver.driverManagedStateDistributor

    // ----------------------------------------------------------------
    // Door claims
    // ----------------------------------------------------------------

    override fun claim(
        door: Door,
        operation: String,
    ): Boolean {
        // Verify the integration controller is known to the integration driver.
        // Door.physicalParent is the GATEWAY (intermediate Dev), not
        // the integration Controller directly — follow the chain:
        //   door.physicalParent (gateway) → gateway.physicalParent (integration)
        val gateway = ObjectModel.proxySafeCast(
            door.physicalParent,
            Controller::class.java,
        )
        // A claim needs the full chain door → gateway → integration controller; a missing link
        // refuses it.
        if (gateway == null) {
            logger.warn("${DriverBase.logPrefix(door)}claim: door.physicalParent (gateway) is null")
            return false
        }
        val integrationCtl = ObjectModel.proxySafeCast(
            gateway.physicalParent,
            Controller::class.java,
        )
        if (integrationCtl == null) {
            logger.warn("${DriverBase.logPrefix(door)}claim: gateway.physicalParent (integration) is null")
            return false
        }
        // The controller state only has to exist, not be online. An offline controller fails
        // later, in doConnect.
        val controllerState = integrationDriver.findControllerStateByUnid(integrationCtl.unid)
        return controllerState != null
    }

    override fun renew(
        doorState: DoorState,
        operation: String,
    ): Boolean {
        // Re-verify the integration controller is still available
        val gatewayRef = doorState.doorPhysicalParentRef
        if (gatewayRef == null) {
            logger.warn("${doorState.logPrefix}renew: doorState.doorPhysicalParentRef is null")
            return false
        }
        val session = dbFacade.openSession()
        try {
            // The doorState keeps only a ref, so the gateway is reloaded in a fresh session that
            // is always closed.
            val gateway = session[Controller::class.java, gatewayRef.unid]
            if (gateway == null) {
                logger.warn("${doorState.logPrefix}renew: gateway not found")
                return false
            }
            val integrationCtl = ObjectModel.proxySafeCast(
                gateway.physicalParent,
                Controller::class.java,
            )
            if (integrationCtl == null) {
                logger.warn("${doorState.logPrefix}renew: gateway.physicalParent (integration) is null")
                return false
            }
            val controllerState = integrationDriver.findControllerStateByUnid(integrationCtl.unid)
            return controllerState != null
        } finally {
            dbFacade.closeSession(session)
        }
    }

    // Nothing is held per door, so both release overloads always succeed.
    override fun release(
        doorState: DoorState,
        operation: String,
    ): Boolean = true

    override fun release(
        door: Door,
        operation: String,
    ): Boolean = true

    override fun holdsDoorClaims(): Boolean = false

    // ----------------------------------------------------------------
    // Connection
    // ----------------------------------------------------------------

    override fun doConnect(doorState: DoorState) {
        // Get API from the integration driver via the gateway -> integration controller
        val gatewayRef =
            doorState.doorPhysicalParentRef ?: throw IllegalStateException("doorState.doorPhysicalParentRef is null")
        val session = dbFacade.openSession()
        try {
            val gateway =
                session[Controller::class.java, gatewayRef.unid]
                    ?: throw CommOfflineReasonException(CommOfflineReason.GENERIC, "Gateway not found")
            val integrationCtl =
                ObjectModel.proxySafeCast(gateway.physicalParent, Controller::class.java)
                    ?: throw CommOfflineReasonException(CommOfflineReason.GENERIC, "Integration controller not found")

            // Use the controller state from the integration driver
            val controllerState =
                try {
                    // An offline integration controller surfaces as a comm-offline failure of this
                    // door.
                    integrationDriver.getOnlineControllerStateByUnid(integrationCtl.unid)
                } catch (ex: ControllerOfflineException) {
                    throw CommOfflineReasonException(CommOfflineReason.GENERIC, ex)
                }

            // Copy API, cache, and domain2api from the integration controller state
            doorState.api = controllerState.api!!
            doorState.cache = controllerState.cache!!
            doorState.domain2api = controllerState.domain2api!!

            // Copy ext reference from the integration controller state
            val icExt =
                controllerState.ext as DormakabaEPlexControllerExt?
                    ?: throw CommOfflineReasonException(CommOfflineReason.GENERIC, "Controller ext is null")

            // Create our door-specific extension if needed
            if (doorState.ext == null) {
                // Created only once. A reconnect keeps the existing extension, with its cached
                // credentials, schedules and holidays and the icExt from the first connect.
                doorState.ext = DormakabaEPlexDoorStateExtension(icExt)
            }

            // Set the LockId from doorRef.externalId
            val lockIdStr = doorState.doorRef.externalId
            if (!lockIdStr.isNullOrBlank()) {
                // A blank externalId leaves lockId unset. A value that is not a UUID makes
                // UUID.fromString throw IllegalArgumentException and fails the connect.
                doorState.ext!!.lockId = UUID.fromString(lockIdStr)
            }

            logger.info("${doorState.logPrefix}doConnect: connected via integration controller ${integrationCtl.unid}")
        } finally {
            dbFacade.closeSession(session)
        }
    }

    override fun reportOnline(doorState: DoorState) {
        // no-op
    }

    override fun reportOffline(
        doorState: DoorState,
        commOfflineReason: CommOfflineReason?,
    ) {
        // no-op
    }

    // ----------------------------------------------------------------
    // Build initial cache from DB
    // ----------------------------------------------------------------

    override fun doLoadCache(doorState: DoorState) {
        val doorExt =
            doorState.ext
                ?: throw IllegalStateException("doorState.ext is null")

        val session = dbFacade.openSessionNoCache()
        try {
            DbFacade.beginTransactionIfNotActive(session)
            loadFromDb(doorState, doorExt, session!!)
        } finally {
            dbFacade.closeSession(session)
        }

        logger.info(
            "${doorState.logPrefix}doLoadCache: ${doorExt.lockCredentials.size} credential(s), ${doorExt.lockSchedules.size} schedule(s), ${doorExt.lockHolidays.size} holiday(s)",
        )
    }

    /**
     * Loads all Sched, Cred, and HolCal data from the DB into [doorExt]'s
     * in-memory caches (schedules, cred id maps, lock holidays).
     */
    private fun loadFromDb(
        doorState: DoorState,
        doorExt: DormakabaEPlexDoorStateExtension,
        session: Session,
    ) {
        val ss = doorState.syncStateTracker
        val domain2api =
            doorState.domain2api
                ?: throw IllegalStateException("domain2api is null")

        // Load the Door object for access checks on credentials
        val door =
            session[Door::class.java, doorState.doorUnid]
                ?: throw IllegalStateException("Door ${doorState.doorUnid} not found")

        // Set to false before the caches are emptied, and back to true only at the very end. If
        // loading throws midway, buildLockSettings passes false as credentialsLoaded, and an empty
        // credential list fails the download instead of being pushed.
        doorExt.loadedFromDb = false
        doorExt.lockCredentials.clear()
        doorExt.credUnidToCredId.clear()
        doorExt.credIdToCredUnid.clear()
        doorExt.accessSchedData.clear()
        doorExt.modeSchedData.clear()

        // Load all resolved SCHEDs from the DB (check door membership,
        // classify as access schedule or door-mode schedule).
        for (schedSyncStateElement in ss.getSyncStateElements_AllForType(session, SyncObjType.SCHED)) {
            val sched = DbFacade.getNoCache(session, Sched::class.java, schedSyncStateElement.objUnid) ?: continue
            // Scheds that do not sync to this door are left out of both data maps.
            if (!syncsToDoor(doorState, sched)) continue
            try {
                if (sched.uses != null && sched.uses.accessOnly) {
                    storeAccessSchedData(doorState, doorExt, sched)
                } else if (sched.uses != null && sched.uses.doorModeOnly) {
                    storeModeSchedData(doorState, doorExt, sched)
                }
            } catch (ex: SkipDomainObjectException) {
                if (logger.isDebugEnabled) {
                    logger.debug("${doorState.logPrefix}loadFromDb: not on the lock: ${Logging.toRefString(sched)}: " + ex.message)
                }
            } catch (ex: UnconvertableDomainObjectException) {
                logger.warn("${doorState.logPrefix}loadFromDb: UnconvertableDomainObjectException, not on the lock: ${Logging.toRefString(sched)}: $ex", ex)
            }
        }

        // Rebuild the split schedules from the stored access + door-mode sched data.
        rebuildSplitSchedules(doorState)

        // Load all resolved CREDs from the DB, using the ePlex
        // credential id stored as the sync tracker's remoteTag.
        for (credSyncStateElement in ss.getSyncStateElements_AllForType(session, SyncObjType.CRED)) {
            // The split schedules must be rebuilt before this loop, because getAccessScheduleNumbersForDoor reads
            // accessUnidToScheduleNumbers and only rebuildSplitSchedules fills it. A cred whose
            // remoteTag is missing or not numeric has never been given an ePlex id, so it is left
            // off the lock.
            val credId = credSyncStateElement.remoteTag?.toIntOrNull() ?: continue

            val cred = DbFacade.getNoCache(session, Cred::class.java, credSyncStateElement.objUnid) ?: continue

            // Cache the cred id mapping
            doorExt.credUnidToCredId[cred.unid] = credId
            doorExt.credIdToCredUnid[credId] = cred.unid

            if (!syncsToDoor(doorState, cred)) continue

            try {
                val lockCred =
                    domain2api.toLockCredential(
                        cred,
                        getAccessScheduleNumbersForDoor(doorState, doorExt, cred, door),
                        credId,
                    )
                doorExt.lockCredentials.add(lockCred)
            } catch (ex: SkipDomainObjectException) {
                if (logger.isDebugEnabled) {
                    logger.debug("${doorState.logPrefix}loadFromDb: not on the lock: ${Logging.toRefString(cred)}: " + ex.message)
                }
            } catch (ex: UnconvertableDomainObjectException) {
                logger.warn("${doorState.logPrefix}loadFromDb: UnconvertableDomainObjectException, not on the lock: ${Logging.toRefString(cred)}: $ex", ex)
            }
        }

        // Build holidays from HolCal directly.
        rebuildHolidays(doorState, doorExt, session)

        doorExt.loadedFromDb = true
    }

    override fun doConnectSync(doorState: DoorState) {
        if (logger.isDebugEnabled) {
            logger.debug("${doorState.logPrefix}doConnectSync")
        }
    }

    // ----------------------------------------------------------------
    // domain2ApiUpdate / domain2ApiDelete
    // Build the complete lock settings payload for each CRED, SCHED or HOL change
    // ----------------------------------------------------------------

    override fun domain2ApiUpdate(
        doorState: DoorState,
        taskElement: ApiSyncTaskElement,
        session: Session,
    ) {
        // A task without an object leaves apiUpdate unset. executeSyncTaskElement then finds no
        // LockSettingsDto and pushes nothing.
        val obj = taskElement.obj ?: return

        val doorExt =
            doorState.ext
                ?: throw IllegalStateException("doorState.ext is null")

        when (taskElement.syncObjType) {
            SyncObjType.CRED -> {
                val cred = obj as Cred
                // Get or assign the credential ID from the sync tracker
                val credId =
                    getOrAssignCredentialId(doorState, session, cred, true)
                        ?: throw SkipDomainObjectException("Unable to allocate credential id")
                // The id is written to the live sync state element and, when present, the pending
                // update spec. The stored remoteTag then matches the id in the payload.
                taskElement.syncStateElement.remoteTag = credId.toString()
                taskElement.syncUpdateSpec?.remoteTag = credId.toString()

                // Build the complete new-state settings payload and store it as the apiUpdate
                taskElement.apiUpdate = buildLockCredentialUpdate(doorState, session, cred, credId)
            }

            SyncObjType.CRED_HOLDER -> {
                val credHolder = obj as CredHolder

                // Schedule a re-sync of the cred holder's creds.
                val credUnidsReferencedByCredHolder = credHolder.creds.map { it.unid }.toSet()
                if (credUnidsReferencedByCredHolder.isNotEmpty()) {
                    logger.info("${doorState.logPrefix}domain2ApiUpdate: CRED_HOLDER ${credHolder.unid} -> scheduling ${credUnidsReferencedByCredHolder.size} cred(s) for re-sync")
                    // Queued unids are drained in postExecuteSyncTaskElements, which rewinds their
                    // objVersion so those creds are built again.
                    doorExt.pendingCredReSyncUnids.addAll(credUnidsReferencedByCredHolder)
                }

                // Nothing is pushed to the lock for the cred holder itself.
                throw SkipDomainObjectException("CRED_HOLDER triggers cred re-sync only")
            }

            SyncObjType.PRIV -> {
                // Schedule a re-sync of all creds that reference this PRIV.
                if (obj is DoorAccessPriv) {
                    val credUnidsToReSync = credUnidsReferencedByPriv(obj)
                    // The PRIV itself isn't pushed to ePlex; only the creds are re-synced.
                    if (credUnidsToReSync.isNotEmpty()) {
                        logger.info("${doorState.logPrefix}domain2ApiUpdate: PRIV DoorAccessPriv ${obj.unid} -> scheduling ${credUnidsToReSync.size} cred(s) for re-sync")
                        doorExt.pendingCredReSyncUnids.addAll(credUnidsToReSync)
                    }
                }
                // Nothing is pushed to the lock for the PRIV itself.
                throw SkipDomainObjectException("PRIV triggers cred re-sync only")
            }

            SyncObjType.SCHED -> {
                // Collect the schedule in our in-memory representation.
                val sched = obj as Sched
                // Schedules that are neither accessOnly nor doorModeOnly are also skipped below.
                if (sched.uses == null) {
                    throw SkipDomainObjectException("Sched uses missing")
                }

                val settingsUpdate: LockSettingsDto

                if (sched.uses.accessOnly) {
                    // Collect this as an access schedule for split-sched calculation
                    settingsUpdate = buildLockScheduleUpdateForAccess(doorState, doorExt, session, sched)
                } else if (sched.uses.doorModeOnly) {
                    // Collect this as a door-mode schedule for split-sched calculation
                    settingsUpdate = buildLockScheduleUpdateForDoorMode(doorState, doorExt, session, sched)
                } else {
                    throw SkipDomainObjectException("Sched uses not supported")
                }
                // Store the settings payload as our apiUpdate.
                taskElement.apiUpdate = settingsUpdate
            }

            SyncObjType.HOL -> {
                // Refresh the in-memory holiday list from HolCal and re-push the full settings.
                rebuildHolidays(doorState, doorExt, session)
                val lockId = doorExt.lockId ?: throw SkipDomainObjectException("lockId is null")
                taskElement.apiUpdate = buildLockSettings(doorState.logPrefix, lockId, doorExt)
            }

            else -> {
                throw SkipDomainObjectException("Unsupported syncObjType ${taskElement.syncObjType}")
            }
        }
    }

    override fun domain2ApiDelete(
        doorState: DoorState,
        taskElement: ApiSyncTaskElement,
        session: Session,
    ) {
        val doorExt =
            doorState.ext
                ?: throw IllegalStateException("doorState.ext is null")

        when (taskElement.syncObjType) {
            SyncObjType.CRED -> {
                // The tracker's remoteTag wins. The in-memory map covers elements whose tag is
                // missing or not numeric.
                val credId =
                    taskElement.syncStateElement.remoteTag?.toIntOrNull()
                        ?: doorExt.credUnidToCredId[taskElement.objUnid]
                        ?: throw SkipDomainObjectException("No credential ID for delete")

                taskElement.apiDelete = buildLockCredentialDeleteUpdate(doorState, doorExt, credId, taskElement.objUnid)
            }

            SyncObjType.SCHED -> {
                taskElement.apiDelete = buildLockScheduleDeleteUpdate(doorState, doorExt, taskElement.objUnid)
            }

            SyncObjType.HOL -> {
                // HOL deletion is treated identically to an update.
                // This triggers a full refresh from HolCal inclusive of deleted holiday(s).
                rebuildHolidays(doorState, doorExt, session)
                val lockId = doorExt.lockId ?: throw SkipDomainObjectException("lockId is null")
                taskElement.apiDelete = buildLockSettings(doorState.logPrefix, lockId, doorExt)
            }

            else -> {
                throw SkipDomainObjectException("Unsupported delete for ${taskElement.syncObjType}")
            }
        }
    }

    // ----------------------------------------------------------------
    // executeSyncTaskElement (the core push to the lock)
    // ----------------------------------------------------------------

    override fun executeSyncTaskElement(
        doorState: DoorState,
        taskElement: ApiSyncTaskElement,
    ) {
        val api = doorState.api ?: throw IllegalStateException("API is null")
        val doorExt = doorState.ext ?: throw IllegalStateException("ext is null")
        // A door whose externalId was blank never gets a lockId, so every push for it fails here
        // with IllegalStateException.
        val lockId = doorExt.lockId ?: throw IllegalStateException("lockId is null")

        // Each CRED, SCHED or HOL task element carries the complete settings payload;
        // push it to the lock.
        when (taskElement.syncObjType) {
            SyncObjType.CRED -> {
                // Updates and deletes both carry a full LockSettingsDto; a delete's payload is in
                // apiDelete.
                val settingsUpdate = taskElement.apiUpdate ?: taskElement.apiDelete
                if (settingsUpdate !is LockSettingsDto) {
                    // Nothing to push
                    return
                }
                logger.info(
                    "${doorState.logPrefix}executeSyncTaskElement: configuring lock $lockId with ${settingsUpdate.lockCredentials?.size ?: 0} credential(s)",
                )
                // The payload is the whole lock state built from the in-memory lists, not a delta
                // for this one credential.
                api.lockConfigure(lockId, settingsUpdate)
            }

            SyncObjType.HOL -> {
                val settingsUpdate = taskElement.apiUpdate ?: taskElement.apiDelete
                if (settingsUpdate !is LockSettingsDto) {
                    // Nothing to push
                    return
                }
                logger.info(
                    "${doorState.logPrefix}executeSyncTaskElement: configuring lock $lockId with ${settingsUpdate.lockHolidays?.size ?: 0} holiday(s)",
                )
                api.lockConfigure(lockId, settingsUpdate)
            }

            SyncObjType.SCHED -> {
                val settingsUpdate = taskElement.apiUpdate ?: taskElement.apiDelete
                if (settingsUpdate !is LockSettingsDto) {
                    // Nothing to push
                    return
                }
                logger.info(
                    "${doorState.logPrefix}executeSyncTaskElement: configuring lock $lockId with ${settingsUpdate.lockSchedules?.size ?: 0} schedule(s)",
                )
                api.lockConfigure(lockId, settingsUpdate)
            }

            else -> {
                // Other task types have nothing to push.
                return
            }
        }
    }

    override fun postExecuteSyncTaskElements(
        doorState: DoorState,
        taskElements: MutableList<ApiSyncTaskElement>,
    ) {
        val doorExt = doorState.ext ?: return

        // Drain pendingCredReSyncUnids and force a full re-sync of those CREDs
        // by rewinding their objVersion.
        val toReSync = doorExt.pendingCredReSyncUnids
        if (toReSync.isNotEmpty()) {
            // Copy, then clear, so each queued unid is rewound once; anything queued afterwards is
            // handled on a later call.
            val snapshot = toReSync.toSet()
            toReSync.clear()
            logger.info(
                "${doorState.logPrefix}postExecuteSyncTaskElements: triggering re-sync for ${snapshot.size} cred(s)",
            )
            rewindObjVersionToForceSync(doorState, SyncObjType.CRED, snapshot)
        }
    }

    // ----------------------------------------------------------------
    // CRED: update the in-memory credential list
    // ----------------------------------------------------------------

    private fun buildLockCredentialUpdate(
        doorState: DoorState,
        session: Session,
        cred: Cred,
        credId: Int,
    ): LockSettingsDto {
        // Return the complete new-state settings payload.
        val doorExt = doorState.ext ?: throw IllegalStateException("doorState.ext is null")
        val lockId = doorExt.lockId ?: throw IllegalStateException("lockId is null")
        val domain2api =
            doorState.domain2api
                ?: throw IllegalStateException("domain2api is null")

        // Load the Door for access checks
        val door =
            session[Door::class.java, doorState.doorUnid]
                ?: throw SkipDomainObjectException("Door not found")

        // Replace the cred in our in-memory list of current settings. The old entry goes first, so
        // a cred skipped below (no access, not convertible) is left out of every later payload.
        doorExt.lockCredentials.removeAll { it.id == credId }
        val accessScheduleNumbers = getAccessScheduleNumbersForDoor(doorState, doorExt, cred, door)
        val credDto = domain2api.toLockCredential(cred, accessScheduleNumbers, credId)
        doorExt.lockCredentials.add(credDto)
        doorExt.credUnidToCredId[cred.unid] = credDto.id
        doorExt.credIdToCredUnid[credDto.id] = cred.unid
        return buildLockSettings(doorState.logPrefix, lockId, doorExt)
    }

    private fun buildLockCredentialDeleteUpdate(
        doorState: DoorState,
        doorExt: DormakabaEPlexDoorStateExtension,
        credId: Int,
        credObjUnid: Int,
    ): LockSettingsDto {
        val lockId = doorExt.lockId ?: throw IllegalStateException("lockId is null")
        // Remove it from our in-memory credential list
        doorExt.lockCredentials.removeAll { it.id == credId }
        // Remove the unid <-> id mapping
        doorExt.credUnidToCredId.remove(credObjUnid)
        doorExt.credIdToCredUnid.remove(credId)
        return buildLockSettings(doorState.logPrefix, lockId, doorExt)
    }

    // ----------------------------------------------------------------
    // Schedule -> ePlex access schedule number mapping
    // ----------------------------------------------------------------

    /**
     * Given a credential and door, determine the ePlex access schedule numbers.
     * Throws if the credential has no access to the door; returns null if none
     * of its schedules has ePlex schedule numbers yet.
     */
    private fun getAccessScheduleNumbersForDoor(
        doorState: DoorState,
        doorExt: DormakabaEPlexDoorStateExtension,
        cred: Cred,
        door: Door,
    ): List<Int>? {
        // Grants are evaluated against the current time, so the result reflects only what is valid
        // when the payload is built. It changes on the lock only when the credential is rebuilt.
        val schedsOrAlways = SchedsOrAlways.getAccessGrantedScheds(cred, door, DateTime.now())
        if (schedsOrAlways.isNever()) {
            throw SkipDomainObjectException("Credential ${cred.unid} has no access to door ${door.unid}")
        }

        if (schedsOrAlways.always) {
            // 16 lies outside the 1..15 range that rebuildSplitSchedules assigns, so an
            // always-granted credential never shares a number with a split schedule.
            return listOf(16)
        }

        val scheduleNums = mutableSetOf<Int>()
        for (schedUnid in schedsOrAlways.schedUnids) {
            // Find the schedule numbers mapped to this schedule unid
            val schedNums = doorExt.accessUnidToScheduleNumbers[schedUnid]
            // If we didn't find schedule numbers, skip this access sched
            if (schedNums.isNullOrEmpty()) {
                // Missing schedule numbers mapped to this schedule unid.
                // Logging the missing one then continuing with whatever we found.
                if (logger.isDebugEnabled) {
                    logger.debug("${doorState.logPrefix}getAccessScheduleNumbersForDoor: no ePlex schedule numbers for Sched unid=$schedUnid (not synced yet)")
                }
                continue
            }
            scheduleNums.addAll(schedNums)
        }
        // Sorted so the same set of schedules always yields the same list. Returns null rather
        // than an empty list when none of the granted scheds has been numbered yet.
        return if (scheduleNums.isEmpty()) null else scheduleNums.sorted()
    }

    // ----------------------------------------------------------------
    // Credential ID assignment via sync tracker
    // ----------------------------------------------------------------

    /**
     * Get the existing ePlex credential ID for a given Cred, or assign
     * a new one. IDs are stored as "remoteTag" in the sync state tracker.
     */
    private fun getOrAssignCredentialId(
        doorState: DoorState,
        session: Session,
        cred: Cred,
        allocateIfMissing: Boolean,
    ): Int? {
        val doorExt = doorState.ext ?: return null
        val ss = doorState.syncStateTracker

        // Check if already assigned
        val existingSsElem = ss.getSyncStateElement_MatchingObjUnid(session, SyncObjType.CRED, cred.unid)
        if (existingSsElem != null) {
            val existingCredId = existingSsElem.remoteTag?.toIntOrNull()
            if (existingCredId != null) {
                // If we already know the cred id to use, and we just need the mapping, do it, then return the id.
                doorExt.credUnidToCredId[cred.unid] = existingCredId
                doorExt.credIdToCredUnid[existingCredId] = cred.unid
                return existingCredId
            }
            // Sync state element exists but has no usable remote tag.
            // Fall through and allocate a fresh ID.
        }

        // When this is false, a cred without an id is only looked up and nothing is allocated.
        if (!allocateIfMissing) {
            return null
        }

        // Start or continue the transaction for allocating a new credential ID
        DbFacade.beginTransactionIfNotActive(session)

        // Allocate a new ID, starting from the next available one
        var credId = doorExt.nextCredentialId
        // The bound includes MAX_CREDENTIAL_ID. Past it, null is returned and the CRED update throws
        // SkipDomainObjectException.
        while (credId <= MAX_CREDENTIAL_ID) {
            // Never allocate the SDK's protected Master id.
            if (credId == RESERVED_MASTER_CREDENTIAL_ID) {
                ++credId
                continue
            }
            // Check if this ID is already used by another Cred (remoteTag match).
            val conflictSsElem = ss.getSyncStateElement_MatchingRemoteTag(session, SyncObjType.CRED, credId.toString())
            if (conflictSsElem == null) {
                // update the sync state tracker to set the new credential id as the cred's remote tag
                val syncUpdateSpec = SyncUpdateSpec.buildUpdate(cred, credId.toString(), null)
                syncUpdateSpec.objVersion = -1
                ss.execute(session, syncUpdateSpec)
                // make sure the next ID is reserved for the next allocation that happens.
                doorExt.nextCredentialId = credId + 1
                doorExt.credUnidToCredId[cred.unid] = credId
                doorExt.credIdToCredUnid[credId] = cred.unid
                return credId
            }

            ++credId
        }

        // All IDs exhausted
        return null
    }

    // ----------------------------------------------------------------
    // SCHED: build schedule map
    // ----------------------------------------------------------------

    private fun buildLockScheduleUpdateForAccess(
        doorState: DoorState,
        doorExt: DormakabaEPlexDoorStateExtension,
        session: Session,
        sched: Sched,
    ): LockSettingsDto {
        // Return the complete new-state settings payload.
        val lockId = doorExt.lockId ?: throw IllegalStateException("lockId is null")
        // Collect this schedule into our access schedule data
        storeAccessSchedData(doorState, doorExt, sched)
        // Rebuild split schedules from all stored data
        rebuildSplitSchedules(doorState)
        return buildLockSettings(doorState.logPrefix, lockId, doorExt)
    }

    private fun storeAccessSchedData(
        doorState: DoorState,
        doorExt: DormakabaEPlexDoorStateExtension,
        sched: Sched,
    ) {
        // Elements come sorted, so firstOrNull is the earliest interval; later intervals never
        // reach the lock.
        val schedElements = DbFacade.getSortedElements(sched)
        if (schedElements.size > 1) {
            logger.warn(
                "${doorState.logPrefix}${Logging.toRefString(sched)}: lock supports one interval but the schedule has ${schedElements.size}; sending the earliest and ignoring the rest",
            )
        }
        val schedElement = schedElements.firstOrNull() ?: throw SkipDomainObjectException("no sched elements")
        if (schedElement.start == null || schedElement.stop == null) {
            throw SkipDomainObjectException("schedule missing start/stop")
        }
        if (schedElement.schedDays.isNullOrEmpty()) {
            throw SkipDomainObjectException("schedule has no days")
        }

        // The schedule must be linked to this door, directly or through a DevGroup.
        val doorAccessPrivElements = sched.doorAccessPrivElements
        // A sched counts for this door when one element names the door directly, or names a
        // DevGroup that contains it. Elements with neither are ignored.
        if (doorAccessPrivElements.isNullOrEmpty()) {
            throw SkipDomainObjectException("no doors linked to sched")
        }
        var schedApplies = false
        for (doorAccessPrivElement in doorAccessPrivElements) {
            if (doorAccessPrivElement.door != null) {
                val gotDoor = ObjectModel.proxySafeCast(doorAccessPrivElement.door, Door::class.java)
                if (gotDoor?.unid == doorState.doorUnid) {
                    schedApplies = true
                    break
                }
            } else if (doorAccessPrivElement.devGroup != null) {
                val gotDevGroup =
                    ObjectModel.proxySafeCast(
                        doorAccessPrivElement.devGroup,
                        DevGroup::class.java,
                    )
                if (gotDevGroup != null && doorState.doorUnid != null && RestrictionEvaluator.inDevGroup(doorState.doorUnid, gotDevGroup)) {
                    schedApplies = true
                    break
                }
            }
        }
        if (!schedApplies) {
            throw SkipDomainObjectException("sched does not apply to this door")
        }
        // Store the schedule data
        doorExt.accessSchedData[sched.unid] =
            StoredSchedElement(schedElement.start, schedElement.stop, schedElement.schedDays.toSet())
    }

    private fun buildLockScheduleUpdateForDoorMode(
        doorState: DoorState,
        doorExt: DormakabaEPlexDoorStateExtension,
        session: Session,
        sched: Sched,
    ): LockSettingsDto {
        // Return the complete new-state settings payload.
        val lockId = doorExt.lockId ?: throw IllegalStateException("lockId is null")
        // Collect this schedule into our mode schedule data list
        storeModeSchedData(doorState, doorExt, sched)
        // Rebuild split schedules from all stored data
        rebuildSplitSchedules(doorState)
        return buildLockSettings(doorState.logPrefix, lockId, doorExt)
    }

    private fun storeModeSchedData(
        doorState: DoorState,
        doorExt: DormakabaEPlexDoorStateExtension,
        sched: Sched,
    ) {
        val schedElements = DbFacade.getSortedElements(sched)
        if (schedElements.size > 1) {
            logger.warn(
                "${doorState.logPrefix}${Logging.toRefString(sched)}: lock supports one interval but the schedule has ${schedElements.size}; sending the earliest and ignoring the rest",
            )
        }
        val schedElement = schedElements.firstOrNull() ?: throw SkipDomainObjectException("no sched elements")
        if (schedElement.start == null || schedElement.stop == null) {
            throw SkipDomainObjectException("schedule missing start/stop")
        }
        if (schedElement.schedDays.isNullOrEmpty()) {
            throw SkipDomainObjectException("schedule has no days")
        }

        // Fetch the sched's door mode policies -- this ensures it actually applies to our door's mode policies
        val schedDoorModePolicies = sched.scheduledDoorModePolicies
        if (schedDoorModePolicies.isNullOrEmpty()) {
            throw SkipDomainObjectException("no door mode policies linked to sched")
        }
        // find a door mode policy that applies to this door
        val schedDoorModePolicy =
            schedDoorModePolicies.firstOrNull { policy ->
                val pDoor = ObjectModel.proxySafeCast(policy.door, Door::class.java)
                pDoor?.unid == doorState.doorUnid
            } ?: throw SkipDomainObjectException("sched does not apply to this door")
        // Store the schedule data plus the mode data.
        doorExt.modeSchedData[sched.unid] =
            StoredSchedElement(schedElement.start, schedElement.stop, schedElement.schedDays.toSet()) to
                schedDoorModePolicy.doorModeType
    }

    private fun buildLockScheduleDeleteUpdate(
        doorState: DoorState,
        doorExt: DormakabaEPlexDoorStateExtension,
        scheduleUnid: Int,
    ): LockSettingsDto {
        val lockId = doorExt.lockId ?: throw IllegalStateException("lockId is null")

        // Remove the schedule from our stored data
        doorExt.accessSchedData.remove(scheduleUnid)
        doorExt.modeSchedData.remove(scheduleUnid)

        // Rebuild split schedules from remaining stored data
        rebuildSplitSchedules(doorState)
        return buildLockSettings(doorState.logPrefix, lockId, doorExt)
    }

    /**
     * Rebuilds the split access and mode schedules from the stored sched data.
     * Uses [ScheduleOverlapSplitter] to split them into non-overlapping
     * schedules, then maps them to ePlex schedule numbers (1..15).
     */
    private fun rebuildSplitSchedules(doorState: DoorState) {
        val doorExt = doorState.ext ?: return
        val domain2api = doorState.domain2api ?: return
        val splitter = ScheduleOverlapSplitter(domain2api)
        // Make copies (new objects, specifically) of the stored access and mode sched data, so the splitter can treat them as mutable input data to modify without affecting our cache.
        val accessSchedData = doorExt.accessSchedData.values.map { it.toSchedElement() }
        val modeSchedData = doorExt.modeSchedData.values.map { (modeElem, doorModeType) -> modeElem.toSchedElement() to doorModeType }
        val splitSchedules = splitter.splitSchedules(accessSchedData, modeSchedData)

        // Clear the outputs and regenerate them
        doorExt.lockSchedules.clear()
        doorExt.accessUnidToScheduleNumbers.clear()
        // The numbers may move, so the creds on the lock are built again on the next pass.
        doorExt.lockCredentials.mapNotNullTo(doorExt.pendingCredReSyncUnids) { doorExt.credIdToCredUnid[it.id] }

        var scheduleNumber = 1
        for (splitSchedule in splitSchedules) {
            // Cut off at 15 schedule numbers.
            if (scheduleNumber >= 16) {
                logger.warn("${doorState.logPrefix}rebuildSplitSchedules: max schedule numbers reached, skipping remaining")
                break
            }
            // This will be our new DTO which is the outputs of this method
            val schedDto =
                LockScheduleDto(
                    number = scheduleNumber,
                    sundayEnabled = splitSchedule.days.contains(SchedDay.SUN),
                    mondayEnabled = splitSchedule.days.contains(SchedDay.MON),
                    tuesdayEnabled = splitSchedule.days.contains(SchedDay.TUES),
                    wednesdayEnabled = splitSchedule.days.contains(SchedDay.WED),
                    thursdayEnabled = splitSchedule.days.contains(SchedDay.THUR),
                    fridayEnabled = splitSchedule.days.contains(SchedDay.FRI),
                    saturdayEnabled = splitSchedule.days.contains(SchedDay.SAT),
                    startTotalMinutes = splitSchedule.startTotalMinutes,
                    endTotalMinutes = splitSchedule.endTotalMinutes,
                    passageMode = splitSchedule.passageMode,
                )
            doorExt.lockSchedules.add(schedDto)

            // Map this schedule to the access schedules that contain it, so that credentials granted those schedules can resolve their ePlex schedule numbers later.
            for ((accessUnid, accessElementInfo) in doorExt.accessSchedData) {
                val daysAtLeastOneMatch = accessElementInfo.days.any { schedDay -> splitSchedule.days.contains(schedDay) }
                if (!daysAtLeastOneMatch) {
                    // The sched element doesn't have even ONE day of the split sched, just go on.
                    continue
                }
                // Get start and end hours and minutes, sum for comparison.
                val schedStartTotalMin = toTotalMinutes(accessElementInfo.start)
                val schedEndTotalMin = toTotalMinutes(accessElementInfo.stop)
                // The split schedule's time window must be contained by the access schedule's time window.
                if (schedStartTotalMin <= splitSchedule.startTotalMinutes &&
                    splitSchedule.endTotalMinutes <= schedEndTotalMin
                ) {
                    doorExt.accessUnidToScheduleNumbers[accessUnid] = doorExt.accessUnidToScheduleNumbers[accessUnid].orEmpty() + scheduleNumber
                }
            }
            scheduleNumber++
        }

        logger.info(
            "${doorState.logPrefix}rebuildSplitSchedules: ${doorExt.accessSchedData.size} access + ${doorExt.modeSchedData.size} mode -> ${doorExt.lockSchedules.size} split schedules",
        )
        for (schedule in doorExt.lockSchedules) {
            logger.info(
                "${doorState.logPrefix}  schedule #${schedule.number}: ${schedule.startTotalMinutes}-${schedule.endTotalMinutes} passageMode=${schedule.passageMode}",
            )
        }
    }

    // A null time counts as midnight. Example: 13:45 gives 13*60+45 = 825.
    private fun toTotalMinutes(time: Time?): Int {
        if (time == null) {
            return 0
        }
        val hours = Dates.extractHours(time)
        val minutes = Dates.extractMinutes(time)
        return hours * 60 + minutes
    }

    private fun StoredSchedElement.toSchedElement() =
        SchedElement().also { schedElement ->
            schedElement.start = start
            schedElement.stop = stop
            schedElement.schedDays = days.toMutableSet()
        }

    // ----------------------------------------------------------------
    // Holidays
    // ----------------------------------------------------------------

    private fun rebuildHolidays(
        doorState: DoorState,
        doorExt: DormakabaEPlexDoorStateExtension,
        session: Session,
    ) {
        // Cleared first, so each early return below leaves an empty holiday list, and the next
        // payload carries that empty list.
        doorExt.lockHolidays.clear()

        val door =
            session.get(Door::class.java, doorState.doorUnid)
                ?: run {
                    logger.warn("${doorState.logPrefix}rebuildHolidays: could not load Door ${doorState.doorUnid}")
                    return
                }

        val holCal = DbFacade.getSingletonHolCal(session, door)
        if (holCal == null) {
            logger.info("${doorState.logPrefix}rebuildHolidays: no HolCal found")
            return
        }

        val holidays = DbFacade.getSortedElements_IgnoreYear(holCal)
        if (holidays.isEmpty()) {
            logger.info("${doorState.logPrefix}rebuildHolidays: HolCal is empty")
            return
        }

        val today = Date(System.currentTimeMillis())
        val currentYear = Dates.extractYear(today)
        val currentMonth = Dates.extractMonth(today)
        val currentDay = Dates.extractDay(today)

        // The range is inclusive: the current year plus 10 more, for 11 passes. The year loop is
        // outer, so nearer years fill the 32 slots first.
        for (yearsToExtend in 0..MAX_YEARS_IN_FUTURE_FOR_HOLIDAYS) {
            val testYear = currentYear + yearsToExtend

            for (holiday in holidays) {
                // Holidays flagged isPreserveSchedDay are never sent to the lock.
                if (holiday.isPreserveSchedDay) continue

                val y = Dates.extractYear(holiday.date)
                val mo = Dates.extractMonth(holiday.date)
                val d = Dates.extractDay(holiday.date)

                val yearAdd =
                    if (holiday.isRepeat) {
                        // A repeating holiday first dated in year Y with numYearsRepeat 3 is
                        // emitted for test years Y through Y+3. A null numYearsRepeat repeats with
                        // no end.
                        if (holiday.numYearsRepeat != null && (y + holiday.numYearsRepeat) < testYear) continue
                        // Repeats are never projected into years before the holiday's own year.
                        if (y > testYear) continue
                        testYear - y
                    } else {
                        if (y != testYear) continue
                        0
                    }

                val testHolYear = y + yearAdd

                // Skip if this holiday is in the past
                if (testHolYear < currentYear || (testHolYear == currentYear && (mo < currentMonth || (mo == currentMonth && d < currentDay)))) continue

                // This break leaves only the holiday loop; the check after the loop ends the year
                // loop.
                if (doorExt.lockHolidays.size >= MAX_HOLIDAYS_PER_LOCK) {
                    logger.warn("${doorState.logPrefix}rebuildHolidays: reached MAX_HOLIDAYS_PER_LOCK=$MAX_HOLIDAYS_PER_LOCK, skipping remaining")
                    break
                }

                val startDate = Dates.buildSqlDate(testHolYear, mo, d)
                // A numDays of zero or less is treated as a single day.
                val numDays = holiday.numDays.coerceAtLeast(1)
                val endDate =
                    if (numDays == 1) {
                        startDate
                    } else {
                        val cal = Calendar.getInstance()
                        cal.time = startDate
                        // The end date is inclusive: a 3-day holiday starting on day D ends on
                        // D+2.
                        cal.add(Calendar.DAY_OF_YEAR, numDays - 1)
                        Date(cal.timeInMillis)
                    }

                // java.sql.Date doesn't support toInstant(), so go through the epoch millis.
                val startOdt = OffsetDateTime.ofInstant(Instant.ofEpochMilli(startDate.time), ZoneOffset.UTC)
                val endOdt = OffsetDateTime.ofInstant(Instant.ofEpochMilli(endDate.time), ZoneOffset.UTC)

                val lockHoliday =
                    LockHolidayDto(
                        startDate = startOdt,
                        endDate = endOdt,
                    )
                doorExt.lockHolidays.add(lockHoliday)
            }

            if (doorExt.lockHolidays.size >= MAX_HOLIDAYS_PER_LOCK) break
        }

        logger.info("${doorState.logPrefix}rebuildHolidays: ${doorExt.lockHolidays.size} holiday(s) from HolCal")
        if (logger.isDebugEnabled) {
            for (h in doorExt.lockHolidays) {
                logger.debug("${doorState.logPrefix}  holiday: ${h.startDate} - ${h.endDate}")
            }
        }
    }

    // ----------------------------------------------------------------
    // Settings payload
    // ----------------------------------------------------------------

    /**
     * Builds the complete lock settings payload from the in-memory schedules,
     * holidays and normalized credentials.
     */
    private fun buildLockSettings(
        logPrefix: String,
        lockId: UUID,
        doorExt: DormakabaEPlexDoorStateExtension,
    ): LockSettingsDto {
        // loadedFromDb stays false until loadFromDb completes, so an empty credential list built
        // before then fails the download.
        val normalizedCredentials =
            normalizeCredentials(logPrefix, lockId, doorExt.lockCredentials, credentialsLoaded = doorExt.loadedFromDb)
        return LockSettingsDto(
            1,
            functionType = FunctionTypes.V0,
            relockTime = 0,
            extendedRelockTime = 0,
            wrongCodeAttempts = 0,
            lockoutTime = 0,
            volume = 0,
            lockSchedules = doorExt.lockSchedules,
            lockHolidays = doorExt.lockHolidays,
            lockCredentials = normalizedCredentials,
        )
    }

    // Constants

    companion object {
        private const val DOOR_DISABLE_ENCRYPTION_DEFAULT = true

        /** ePlex max number of credentials per lock. */
        const val MAX_CREDENTIALS_PER_LOCK = 10_000

        /** SDK max credential id is 8 digits. */
        private const val MAX_CREDENTIAL_ID = 99_999_999

        /**
         * The ID the SDK reserves for the Master slot on the lock. It is never
         * allocated to a user credential.
         */
        const val RESERVED_MASTER_CREDENTIAL_ID = 12_345_678

        private const val MAX_HOLIDAYS_PER_LOCK = 32

        private const val MAX_YEARS_IN_FUTURE_FOR_HOLIDAYS = 10

        /**
         * Default for [normalizeCredentials]: fail the download of any lock whose
         * credential list has no Master credential.
         */
        private const val REQUIRE_MASTER_CREDENTIAL_FOR_DOWNLOAD = true

        /**
         * Prepares the credential list for download to a lock:
         * - sorts by credential id and drops credentials with a duplicate hex;
         * - keeps the first declared Master (`UserTypes.V5`) and demotes any
         *   further Master, or a Master on the SDK-reserved id, to Manager
         *   (`UserTypes.V0`); other credentials pass through unchanged;
         * - fails (or warns, if [requireMaster] is false) when there is no Master;
         * - fails when the list exceeds [MAX_CREDENTIALS_PER_LOCK].
         *
         * A null or empty list is returned as is when [credentialsLoaded] is
         * true, and fails the download otherwise.
         */
        internal fun normalizeCredentials(
            logPrefix: String,
            lockId: UUID,
            credentials: List<LockCredentialDto>?,
            requireMaster: Boolean = REQUIRE_MASTER_CREDENTIAL_FOR_DOWNLOAD,
            credentialsLoaded: Boolean = true,
        ): List<LockCredentialDto>? {
            // An empty list returns before the Master check, so requireMaster never blocks an
            // empty download once credentials are loaded.
            if (credentials.isNullOrEmpty()) {
                if (!credentialsLoaded) {
                    throw SkipDomainObjectException(
                        "lock $lockId credentials not loaded - skipping download of an empty credential list",
                    )
                }
                return credentials
            }

            // Sort by credential id for a stable Master pick.
            val sortable = credentials.sortedBy { it.id }

            // De-duplicate credentials by hex.
            val seen = mutableSetOf<String?>()
            val deduped = ArrayList<LockCredentialDto>()
            for (cred in sortable) {
                if (seen.add(cred.hex)) deduped += cred
            }

            // The first declared Master keeps the Master slot; any further
            // declared Master is demoted to Manager.
            var masterAlreadyPicked = false
            val result = ArrayList<LockCredentialDto>()
            for (cred in deduped) {
                val finalCred =
                    if (cred.type == UserTypes.V5) {
                        // Checked before the Master pick, so a Master on the reserved id never
                        // takes the slot from a later valid Master.
                        if (cred.id == RESERVED_MASTER_CREDENTIAL_ID) {
                            // Master declared on the SDK-reserved id: demote and warn.
                            logger.warn("${logPrefix}normalizeCredentials: lock $lockId credential id=${cred.id} is the SDK-reserved Master id; demoting to Manager")
                            cred.copy(type = UserTypes.V0)
                        } else if (!masterAlreadyPicked) {
                            masterAlreadyPicked = true
                            cred
                        } else {
                            cred.copy(type = UserTypes.V0)
                        }
                    } else {
                        cred
                    }
                result += finalCred
            }

            if (!masterAlreadyPicked) {
                if (requireMaster) {
                    throw SkipDomainObjectException(
                        "lock $lockId has no Master credential (${result.size} credentials) - skipping download",
                    )
                }
                logger.warn("${logPrefix}normalizeCredentials: lock $lockId has no Master credential (${result.size} credentials)")
            }

            // The limit applies after de-duplication, so duplicate hex entries do not count
            // against it.
            if (result.size > MAX_CREDENTIALS_PER_LOCK) {
                throw SkipDomainObjectException(
                    "lock $lockId has ${result.size} credentials, exceeds ePlex max of $MAX_CREDENTIALS_PER_LOCK - skipping download",
                )
            }

            return result
        }
    }
}
