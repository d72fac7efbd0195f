/*
 * Checks which doors start claims and how each one is connected. A claimed door shares its
 * controller state's api and converter, gets its lockId, and is reported online. A door whose
 * chain to a controller state is broken is neither claimed nor reported. A controller without a
 * gatewayAddress leaves its doors reported offline and unclaimed, until a later start finds the
 * address.
 */
package z9.drivers.dormakaba.eplex

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import z9.drivers.dormakaba.eplex.TestSite.Companion.FRONT

class DoorConnectTest {
    @Test
    fun `start claims and connects each door through its integration controller`() {
        val site = TestSite()
        val driver = site.start()
        val doorDriver = driver.doorDriver
        assertEquals(mapOf(10 to true, 11 to true), driver.driverManagedStateDistributor.online)
        val front = doorDriver.doorStates.getValue(10)
        val controllerState = driver.findControllerStateByUnid(1)!!
        // assertSame checks identity: the door state holds the controller state's own objects.
        assertSame(controllerState.api, front.api)
        assertSame(controllerState.domain2api, front.domain2api)
        assertEquals(FRONT, front.ext!!.lockId)
        // A TestSite built without numExecutorThreads is expected to give one executor thread.
        assertEquals(1, doorDriver.getExecutor().threadCount)
        // Connecting the door is expected to register the FRONT lock with the gateway.
        assertTrue(site.gateway.locks.containsKey(FRONT))
    }

    @Test
    fun `doors without the whole chain to a controller state are not claimed`() {
        val site = TestSite()
        // Door 11 loses its gateway; door 12 hangs off a gateway without a parent; door 13 off an
        // integration controller of another platform, which has no state.
        site.sql("update Dev set physicalParent_unid = null where unid = 11")
        // Controllers 3 and 4 have a null devPlatform. start only builds states for
        // DORMAKABA_EPLEX controllers without a parent, so neither chain reaches a state.
        site.sql(
            "insert into Dev (DTYPE, unid, devPlatform, devMod, externalId, physicalParent_unid) values " +
                "('Controller', 3, null, null, null, null), ('Door', 12, null, 'DOOR_DORMAKABA_EPLEX', ?, 3), " +
                "('Controller', 4, null, null, null, null), ('Controller', 5, null, null, null, 4), ('Door', 13, null, 'DOOR_DORMAKABA_EPLEX', ?, 5)",
            "6f1c2a3e-8b4d-4e2a-9c1f-00000000000c",
            "6f1c2a3e-8b4d-4e2a-9c1f-00000000000d",
        )
        val driver = site.start()
        assertEquals(setOf(10), driver.doorDriver.doorStates.keys)
        // Unclaimed doors are missing from the online map altogether, not reported as false.
        assertEquals(mapOf(10 to true), driver.driverManagedStateDistributor.online)
    }

    @Test
    fun `an offline controller leaves its doors offline, and a failed renew drops a door`() {
        val site = TestSite(numExecutorThreads = 2)
        // With no address, start builds a ControllerState with a null api, and
        // getOnlineControllerStateByUnid throws ControllerOfflineException for it.
        site.sql("update Dev set gatewayAddress = null where unid = 1")
        val offline = site.start()
        assertEquals(mapOf(10 to false, 11 to false), offline.driverManagedStateDistributor.online)
        assertTrue(offline.doorDriver.doorStates.isEmpty())
        assertEquals(2, offline.doorDriver.getExecutor().threadCount)

        site.sql("update Dev set gatewayAddress = ? where unid = 1", site.gateway.address)
        val driver = site.start()
        assertEquals(setOf(10, 11), driver.doorDriver.doorStates.keys)
        // With gateway 2 cut from its parent, the next sync's renew fails, and both doors are
        // expected to be dropped.
        site.sql("update Dev set physicalParent_unid = null where unid = 2")
        site.sync(driver)
        assertTrue(driver.doorDriver.doorStates.isEmpty())
    }
}
