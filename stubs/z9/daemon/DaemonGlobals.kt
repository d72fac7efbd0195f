// Stand-in for the access-control server (host): what it hands every driver.
package z9.daemon

import z9.db.DbFacade

class DaemonGlobals(
    val dbFacade: DbFacade,
    val daemonConfig: DaemonConfig = DaemonConfig(),
) {
    companion object {
        /** Set by the start (or a test) before any driver runs. */
        lateinit var instance: DaemonGlobals
    }
}

class DaemonConfig(val dormakabaEPlexDriverConfig: DormakabaEPlexDriverConfig = DormakabaEPlexDriverConfig())

class DormakabaEPlexDriverConfig(val numExecutorThreads: Int? = null)
