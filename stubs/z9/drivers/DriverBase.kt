// Stand-in for the access-control server (host): the base of its drivers.
package z9.drivers

import z9.daemon.DaemonGlobals
import z9.db.DbFacade
import z9.om.dev.types.Door

abstract class DriverBase {
    val daemonGlobals: DaemonGlobals
        get() = DaemonGlobals.instance

    val dbFacade: DbFacade
        get() = daemonGlobals.dbFacade

    companion object {
        fun logPrefix(door: Door): String = "[door ${door.unid} ${door.name}] "
    }
}
