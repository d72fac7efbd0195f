/*
 * End-to-end checks of the push to the gateway. The settings built for door 10 must match what the
 * gateway holds for FRONT. A push that fails while the gateway is down must be sent again once a
 * gateway listens on the same port. JUnit builds a new instance for each test, so each test gets
 * its own TestSite and its own driver.
 */
package z9.drivers.dormakaba.eplex

import eplex.gateway.EPlexGatewayStandIn
import java.net.URI
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import z9.drivers.dormakaba.eplex.TestSite.Companion.FRONT
import z9.drivers.dormakaba.eplex.api.om.FunctionTypes
import z9.drivers.dormakaba.eplex.api.om.LockSettingsDto

class ApiTest {
    private val site = TestSite()
    private val driver = site.start()

    @Test
    fun `the lock holds the settings the driver built`() {
        val ext = driver.doorDriver.doorStates.getValue(10).ext!!
        // The test expects settings version 1, function V0 and zeros for the relock, lockout and
        // volume fields. Credentials are compared in id order.
        val built = LockSettingsDto(1, FunctionTypes.V0, 0, 0, 0, 0, 0, ext.lockSchedules, ext.lockHolidays, ext.lockCredentials.sortedBy { it.id })
        assertEquals(built, site.lock(FRONT))
        // Without this check, empty lists on both sides would pass the equality above.
        assertTrue(built.lockCredentials!!.isNotEmpty() && built.lockSchedules!!.isNotEmpty() && built.lockHolidays!!.isNotEmpty())
    }

    @Test
    fun `a push the gateway misses is sent again on the next pass`() {
        // The new gateway must reuse this port, because the controller's gatewayAddress still
        // points at it.
        val port = URI(site.gateway.address).port
        site.gateway.stop()
        // The version bump makes the sync see cred 401 as changed, but its push fails because no
        // gateway is listening.
        site.sql("update Cred set cardNumber = ?, version = version + 1 where unid = ?", 0xBEF0, 401)
        site.sync(driver)

        site.gateway = EPlexGatewayStandIn(port)
        // Nothing changes between the two syncs, so the hex can only arrive if the failed push is
        // sent again. 0xBEF0 becomes "BEF0" through toString(16).uppercase().
        site.sync(driver)
        assertEquals("BEF0", site.creds(FRONT)[2]!!.first)
    }
}
