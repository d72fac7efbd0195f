package z9.drivers.dormakaba.eplex

import java.util.concurrent.ConcurrentHashMap
import z9.drivers.ControllerOfflineException
import z9.drivers.DriverBase
import z9.drivers.apisync.DriverManagedStateDistributor
import z9.drivers.dormakaba.eplex.api.DormakabaEPlexApi
import z9.drivers.dormakaba.eplex.api.DormakabaEPlexApiCache
import z9.om.dev.DevPlatform
import z9.om.dev.types.Controller

/**
 * Integration driver for Dormakaba ePlex: one controller state per integration controller, reached
 * at its gateway address, shared by the doors below it through [doorDriver].
 */
class DormakabaEPlexDriver : DriverBase() {
    val driverManagedStateDistributor = DriverManagedStateDistributor()
    val doorDriver = DormakabaEPlexDoorDriver(this)
    private val controllerStates = ConcurrentHashMap<Int, ControllerState>()

    /** A controller without a gateway address has no api, and is offline. */
    class ControllerState(
        val api: DormakabaEPlexApi?,
        val cache: DormakabaEPlexApiCache?,
        val domain2api: Domain2DormakabaEplex?,
        val ext: Any?,
    )

    /** Makes a state for each integration controller, then adds the door states. */
    fun start() {
        val session = dbFacade.openSession()
        try {
            val controllers =
                session.createQuery("from Controller where devPlatform = :platform and physicalParent is null", Controller::class.java)
                    .setParameter("platform", DevPlatform.DORMAKABA_EPLEX)
                    .list()
            for (controller in controllers) {
                val address = controller.gatewayAddress
                controllerStates[controller.unid] =
                    if (address.isNullOrBlank()) {
                        ControllerState(null, null, null, null)
                    } else {
                        ControllerState(DormakabaEPlexApi(address), DormakabaEPlexApiCache(), Domain2DormakabaEplex(), DormakabaEPlexControllerExt())
                    }
            }
        } finally {
            dbFacade.closeSession(session)
        }
        doorDriver.triggerAddDoorStates()
    }

    fun findControllerStateByUnid(unid: Int): ControllerState? = controllerStates[unid]

    fun getOnlineControllerStateByUnid(unid: Int): ControllerState =
        controllerStates[unid]?.takeIf { it.api != null } ?: throw ControllerOfflineException("integration controller $unid is offline")
}

/** Nothing is kept per integration controller yet. */
class DormakabaEPlexControllerExt
