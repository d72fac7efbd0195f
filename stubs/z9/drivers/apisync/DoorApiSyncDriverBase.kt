// Stand-in for the access-control server (host): the base of door drivers that sync the
// database's objects to a device API. It claims and connects doors, runs the sync passes and keeps
// what each door has synced in the database.
package z9.drivers.apisync

import java.util.concurrent.ConcurrentHashMap
import org.hibernate.Session
import org.slf4j.Logger
import z9.db.DbFacade
import z9.drivers.CommOfflineReasonException
import z9.drivers.DriverBase
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.access.RestrictionEvaluator
import z9.drivers.sync.SyncStateElement
import z9.drivers.sync.SyncStateTracker
import z9.drivers.sync.SyncUpdateSpec
import z9.om.Obj
import z9.om.cred.Cred
import z9.om.cred.priv.DoorAccessPriv
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.types.Door
import z9.om.sched.Sched
import z9.om.sync.SyncObjSubType
import z9.om.sync.SyncObjType
import z9.util.Logging

/** A device by its unid and the id the device knows it by. */
class DevRef(
    val unid: Int,
    val externalId: String?,
)

abstract class DoorApiSyncDriverBase<API, CACHE, DOMAIN2API, SELDEL, POLL, EXT>(
    val devPlatform: DevPlatform,
    val driverDescr: String,
    val devModRequired: DevMod,
    val syncObjTypes: Array<SyncObjType>,
    val syncObjSubTypes: Set<SyncObjSubType>,
    val syncObjType2sortOrder: Map<SyncObjType, Int>,
    val integrationDevPlatform: DevPlatform,
    val proxyForClass: Int,
    val proxyForSys: Int,
    val canDeleteSelectively: Boolean,
    val credLogger: Logger,
) : DriverBase() {
    /**
     * Fixed at one thread unless a subclass overrides it; the executor reads it once, on first
     * use, through the lazy delegate below.
     */
    open val numExecutorThreads: Int
        get() = 1

    private val lazyExecutor by lazy { DriverExecutor(numExecutorThreads) }

    /** The connected doors, by unid. */
    val doorStates = ConcurrentHashMap<Int, DoorState>()

    fun getExecutor(): DriverExecutor = lazyExecutor

    inner class DoorState(
        val doorRef: DevRef,
        val doorPhysicalParentRef: DevRef?,
        val logPrefix: String,
    ) {
        val doorUnid: Int = doorRef.unid
        var api: API? = null
        var cache: CACHE? = null
        var domain2api: DOMAIN2API? = null
        var ext: EXT? = null
        val syncStateTracker = SyncStateTracker(doorUnid)
        internal var rewound = false
    }

    class AddDoorStatesTask(private val driver: DoorApiSyncDriverBase<*, *, *, *, *, *>) : Runnable {
        override fun run() = driver.addDoorStates()
    }

    abstract fun getDriverManagedStateDistributorToUse(): DriverManagedStateDistributor

    abstract fun claim(door: Door, operation: String): Boolean

    abstract fun renew(doorState: DoorState, operation: String): Boolean

    abstract fun release(doorState: DoorState, operation: String): Boolean

    abstract fun release(door: Door, operation: String): Boolean

    abstract fun holdsDoorClaims(): Boolean

    abstract fun doConnect(doorState: DoorState)

    abstract fun reportOnline(doorState: DoorState)

    abstract fun reportOffline(doorState: DoorState, commOfflineReason: CommOfflineReason?)

    abstract fun doLoadCache(doorState: DoorState)

    abstract fun doConnectSync(doorState: DoorState)

    abstract fun domain2ApiUpdate(doorState: DoorState, taskElement: ApiSyncTaskElement, session: Session)

    abstract fun domain2ApiDelete(doorState: DoorState, taskElement: ApiSyncTaskElement, session: Session)

    abstract fun executeSyncTaskElement(doorState: DoorState, taskElement: ApiSyncTaskElement)

    abstract fun postExecuteSyncTaskElements(doorState: DoorState, taskElements: MutableList<ApiSyncTaskElement>)

    /** Claims and connects each door of [devModRequired] that has no state yet, then syncs it. */
    internal fun addDoorStates() {
        val session = dbFacade.openSession()
        val claimed =
            try {
                session.createQuery("from Door where devMod = :devMod", Door::class.java)
                    .setParameter("devMod", devModRequired)
                    .list()
                    .filter { !doorStates.containsKey(it.unid) && claim(it, "add") }
                    .map { door ->
                        val parent = door.physicalParent
                        door to DoorState(DevRef(door.unid, door.externalId), parent?.let { DevRef(it.unid, it.externalId) }, logPrefix(door))
                    }
            } finally {
                dbFacade.closeSession(session)
            }
        for ((door, doorState) in claimed) {
            try {
                doConnect(doorState)
                doLoadCache(doorState)
                doConnectSync(doorState)
            } catch (ex: Exception) {
                logger.warn("${doorState.logPrefix}connect failed: $ex")
                reportOffline(doorState, (ex as? CommOfflineReasonException)?.reason)
                getDriverManagedStateDistributorToUse().online[doorState.doorUnid] = false
                release(door, "connect failed")
                continue
            }
            reportOnline(doorState)
            getDriverManagedStateDistributorToUse().online[doorState.doorUnid] = true
            doorStates[doorState.doorUnid] = doorState
            sync(doorState)
        }
    }

    /** Renews each door state, dropping those that fail, and syncs the rest. */
    fun syncAllDoorStates() =
        getExecutor().submit(null) {
            // The task is submitted with a null key, which Kotlin hashes to 0, so the whole loop
            // runs on the first lane, one door after another.
            for (doorState in doorStates.values) {
                if (renew(doorState, "sync")) {
                    sync(doorState)
                } else {
                    release(doorState, "renew failed")
                    doorStates.remove(doorState.doorUnid)
                }
            }
        }

    private fun sync(doorState: DoorState) {
        // A second pass runs only when the first pass's post-execute step rewound some versions; a
        // rewind during the second pass gets no third pass.
        if (syncPass(doorState)) syncPass(doorState)
    }

    /** One pass over every synced type; true when its post-execute step rewound anything. */
    private fun syncPass(doorState: DoorState): Boolean {
        val tracker = doorState.syncStateTracker
        val tasks = mutableListOf<ApiSyncTaskElement>()
        val session = dbFacade.openSession()
        try {
            DbFacade.beginTransactionIfNotActive(session)
            for (type in syncObjTypes.sortedWith(compareBy({ syncObjType2sortOrder[it] ?: 0 }, { it.ordinal }))) {
                val tracked = tracker.getSyncStateElements_AllForType(session, type).associateBy { it.objUnid }
                val objs = session.createQuery("from ${type.objClass.simpleName} order by unid", Obj::class.java).list()
                for (obj in objs) {
                    val element = tracked[obj.unid]
                    if (element == null || element.objVersion != obj.version) {
                        val newElement = element ?: SyncStateElement(doorState.doorUnid, type, obj.unid)
                        tasks += ApiSyncTaskElement(type, obj.unid, obj, newElement, SyncUpdateSpec.buildUpdate(obj, element?.remoteTag, null))
                    }
                }
                val unids = objs.map { it.unid }.toSet()
                tracked.values.filter { it.objUnid !in unids }.forEach { tasks += ApiSyncTaskElement(type, it.objUnid, null, it, null) }
            }
            for (task in tasks) {
                try {
                    if (task.obj != null) domain2ApiUpdate(doorState, task, session) else domain2ApiDelete(doorState, task, session)
                    executeSyncTaskElement(doorState, task)
                } catch (ex: SkipDomainObjectException) {
                    logger.info("${doorState.logPrefix}${task.syncObjType} ${task.objUnid} skipped: ${ex.message}")
                } catch (ex: UnconvertableDomainObjectException) {
                    logger.warn("${doorState.logPrefix}${task.syncObjType} ${task.objUnid} not convertible: ${ex.message}")
                } catch (ex: Exception) {
                    logger.warn("${doorState.logPrefix}${task.syncObjType} ${task.objUnid} failed, left to the next pass: $ex")
                    // A failed task leaves its tracking element as it was, so the next pass builds
                    // the task again. Skipped and unconvertible tasks fall through and are
                    // recorded as done.
                    continue
                }
                val spec = task.syncUpdateSpec
                if (spec != null) tracker.execute(session, spec) else session.delete(task.syncStateElement)
            }
        } finally {
            dbFacade.closeSession(session)
        }
        doorState.rewound = false
        postExecuteSyncTaskElements(doorState, tasks)
        return doorState.rewound
    }

    /** Sets the tracked versions of those objects to -1, so that the next pass syncs them again. */
    fun rewindObjVersionToForceSync(
        doorState: DoorState,
        type: SyncObjType,
        unids: Collection<Int>,
    ) {
        val session = dbFacade.openSession()
        try {
            DbFacade.beginTransactionIfNotActive(session)
            doorState.syncStateTracker.getSyncStateElements_AllForType(session, type)
                .filter { it.objUnid in unids }
                .forEach { it.objVersion = -1 }
        } finally {
            dbFacade.closeSession(session)
        }
        doorState.rewound = true
    }

    /** Whether the object concerns this door: a cred with access to it, a sched linked to it. */
    fun syncsToDoor(
        doorState: DoorState,
        obj: Any,
    ): Boolean =
        when (obj) {
            is Cred -> obj.doorAccessPrivs.flatMap { it.elements }.any { RestrictionEvaluator.namesDoor(it, doorState.doorUnid) }
            is Sched ->
                obj.doorAccessPrivElements.any { RestrictionEvaluator.namesDoor(it, doorState.doorUnid) } ||
                    obj.scheduledDoorModePolicies.any { it.door?.unid == doorState.doorUnid }
            else -> true
        }

    fun credUnidsReferencedByPriv(priv: DoorAccessPriv): Set<Int> = priv.creds.map { it.unid }.toSet()

    companion object {
        private val logger = Logging.getLogger(DoorApiSyncDriverBase::class.java)
    }
}
