// Stand-in for the access-control server (host): the host's part of a start, and no more. It
// loads the site into an H2 database in memory, starts the ePlex gateway stand-in and the ePlex
// driver, then applies each change file and syncs every door, printing what the doors and locks hold
// after each step.
//
// Usage: main site.sql [changes.sql ...]; -Dgateway.port=N sets the gateway's port (by default the
// port of the integration controller's gateway address in the site).
package z9.daemon

import eplex.gateway.EPlexGatewayStandIn
import java.io.File
import java.net.URI
import java.util.UUID
import z9.db.DbFacade
import z9.drivers.dormakaba.eplex.DormakabaEPlexDriver
import z9.om.dev.types.Door

fun main(args: Array<String>) {
    require(args.isNotEmpty()) { "usage: main site.sql [changes.sql ...]" }
    val dbFacade = DbFacade("jdbc:h2:mem:site;DB_CLOSE_DELAY=-1")
    DaemonGlobals.instance = DaemonGlobals(dbFacade)
    dbFacade.applySql(File(args[0]).reader())
    val port = System.getProperty("gateway.port")?.toInt() ?: gatewayPortOfSite(dbFacade)
    val gateway = EPlexGatewayStandIn(port)
    val driver = DormakabaEPlexDriver()
    driver.start()
    report(args[0], driver, gateway)
    for (file in args.drop(1)) {
        dbFacade.applySql(File(file).reader())
        driver.doorDriver.syncAllDoorStates()
        report(file, driver, gateway)
    }
    gateway.stop()
}

private fun gatewayPortOfSite(dbFacade: DbFacade): Int {
    val session = dbFacade.openSession()
    try {
        val addresses = session.createQuery("select gatewayAddress from Controller where gatewayAddress is not null", String::class.java).list()
        return URI(addresses.first()).port
    } finally {
        dbFacade.closeSession(session)
    }
}

private fun report(
    step: String,
    driver: DormakabaEPlexDriver,
    gateway: EPlexGatewayStandIn,
) {
    driver.doorDriver.getExecutor().awaitIdle()
    println("== after $step")
    val session = driver.dbFacade.openSession()
    try {
        for (door in session.createQuery("from Door order by unid", Door::class.java).list()) {
            val online = driver.driverManagedStateDistributor.online[door.unid]
            println("door ${door.unid} ${door.name}: ${if (online == null) "not claimed" else if (online) "online" else "offline"}")
            val settings = door.externalId?.let { gateway.locks[UUID.fromString(it)] } ?: continue
            println("  lock ${door.externalId}:")
            settings.lockCredentials?.forEach { println("    credential id=${it.id} hex=${it.hex} type=${it.type} schedules=${it.scheduleNumbers}") }
            settings.lockSchedules?.forEach {
                val days = listOf(it.sundayEnabled, it.mondayEnabled, it.tuesdayEnabled, it.wednesdayEnabled, it.thursdayEnabled, it.fridayEnabled, it.saturdayEnabled)
                    .zip(listOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")).filter { (on, _) -> on }.joinToString(",") { (_, day) -> day }
                println("    schedule #${it.number} $days ${it.startTotalMinutes}-${it.endTotalMinutes} min passage=${it.passageMode}")
            }
            settings.lockHolidays?.forEach { println("    holiday ${it.startDate.toLocalDate()} to ${it.endDate.toLocalDate()}") }
        }
    } finally {
        driver.dbFacade.closeSession(session)
    }
}
