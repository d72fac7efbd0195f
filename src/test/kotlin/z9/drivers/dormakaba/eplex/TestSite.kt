/*
 * Builds each test's setting: a new in-memory H2 database loaded from the example site SQL, the
 * global config, and integration controller 1 pointed at a gateway on a port the system picks. The
 * helpers run SQL, start a driver or sync one, then wait for the executor to go idle. This way
 * every assertion sees finished pushes.
 */
package z9.drivers.dormakaba.eplex

import eplex.gateway.EPlexGatewayStandIn
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import z9.daemon.DaemonConfig
import z9.daemon.DaemonGlobals
import z9.daemon.DormakabaEPlexDriverConfig
import z9.db.DbFacade

/** The example site in a new database, its integration controller pointed at a gateway stand-in on a free port. */
class TestSite(numExecutorThreads: Int? = null) {
    /**
     * The counter gives each TestSite its own database name. DB_CLOSE_DELAY=-1 keeps the in-memory
     * database alive between sessions.
     */
    val db = DbFacade("jdbc:h2:mem:site${count.incrementAndGet()};DB_CLOSE_DELAY=-1")
    /**
     * Port 0 lets the system pick a free port. The field is a var so a test can put up a new
     * gateway on the same port.
     */
    var gateway = EPlexGatewayStandIn(0)

    init {
        // The shared DaemonGlobals instance is overwritten by each new TestSite.
        DaemonGlobals.instance = DaemonGlobals(db, DaemonConfig(DormakabaEPlexDriverConfig(numExecutorThreads)))
        db.applySql(File("stubs/example/site.sql").reader())
        sql("update Dev set gatewayAddress = ? where unid = 1", gateway.address)
    }

    fun sql(
        statement: String,
        vararg params: Any?,
    ) {
        val session = db.openSession()
        try {
            session.beginTransaction()
            session.doWork { connection ->
                connection.prepareStatement(statement).use { ps ->
                    params.forEachIndexed { i, param -> ps.setObject(i + 1, param) }
                    ps.executeUpdate()
                }
            }
        } finally {
            db.closeSession(session)
        }
    }

    /**
     * start only triggers the door work, so the wait for idle lets the doors finish connecting
     * before the test looks.
     */
    fun start(): DormakabaEPlexDriver = DormakabaEPlexDriver().also { it.start(); it.doorDriver.getExecutor().awaitIdle() }

    fun sync(driver: DormakabaEPlexDriver) {
        // The sync queues work on the executor, and the wait for idle holds the test until every
        // push is done.
        driver.doorDriver.syncAllDoorStates()
        driver.doorDriver.getExecutor().awaitIdle()
    }

    /**
     * getValue throws if the gateway never received settings for this lock.
     */
    fun lock(lockId: UUID) = gateway.locks.getValue(lockId)

    /** Credential ids on the lock, to their hex and schedule numbers. */
    fun creds(lockId: UUID) = lock(lockId).lockCredentials!!.associate { it.id to (it.hex to it.scheduleNumbers) }

    companion object {
        val FRONT: UUID = UUID.fromString("6f1c2a3e-8b4d-4e2a-9c1f-00000000000a")
        val OFFICE: UUID = UUID.fromString("6f1c2a3e-8b4d-4e2a-9c1f-00000000000b")
        private val count = AtomicInteger()
    }
}
