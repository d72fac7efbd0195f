/*
 * A newly started driver must load the synced state from the database. After the gateway's locks
 * are cleared, one changed cred must make the new driver push the whole lock, equal to the first
 * driver's push except for credential 2's hex.
 */
package z9.drivers.dormakaba.eplex

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import z9.drivers.dormakaba.eplex.TestSite.Companion.FRONT

class LoadCacheTest {
    @Test
    fun `a new driver loads the cache, so its first push after a change carries the whole lock`() {
        val site = TestSite()
        site.start()
        val before = site.lock(FRONT)
        // Clearing the locks means everything read back afterwards comes only from the new
        // driver's push.
        site.gateway.locks.clear()

        val driver = site.start()
        assertTrue(driver.doorDriver.doorStates.getValue(10).ext!!.loadedFromDb)
        site.sql("update Cred set cardNumber = ?, version = version + 1 where unid = ?", 0xBEF0, 401)
        site.sync(driver)
        val after = site.lock(FRONT)
        // Credential 2 is cred 401, and 0xBEF0 is sent as "BEF0".
        assertEquals(before.lockCredentials!!.map { if (it.id == 2) it.copy(hex = "BEF0") else it }, after.lockCredentials)
        assertEquals(before.lockSchedules, after.lockSchedules)
        assertEquals(before.lockHolidays, after.lockHolidays)
    }
}
