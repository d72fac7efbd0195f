/*
 * Checks how cred rows become lock credentials: which id each gets, when one is built again, when
 * one stays off the lock, and the rules of normalizeCredentials. Each test edits rows through
 * site.sql, runs one sync and reads the lock as a map from credential id to (hex, schedule
 * numbers).
 */
package z9.drivers.dormakaba.eplex

import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import z9.drivers.SkipDomainObjectException
import z9.drivers.dormakaba.eplex.DormakabaEPlexDoorDriver.Companion.normalizeCredentials
import z9.drivers.dormakaba.eplex.TestSite.Companion.FRONT
import z9.drivers.dormakaba.eplex.api.om.LockCredentialDto
import z9.drivers.dormakaba.eplex.api.om.UserTypes

class CredentialTest {
    private val site = TestSite()
    private val driver = site.start()

    /**
     * Inserts a non-master cred at version 1 and links it to each given DoorAccessPriv unid. With
     * no privs the cred has no access to any door.
     */
    private fun addCred(
        unid: Int,
        cardNumber: Long?,
        vararg privs: Int,
    ) {
        site.sql("insert into Cred (unid, version, cardNumber, isMaster) values (?, 1, ?, false)", unid, cardNumber)
        privs.forEach { site.sql("insert into CredDoorAccessPriv (creds_unid, doorAccessPrivs_unid) values (?, ?)", unid, it) }
    }

    @Test
    fun `a new credential gets the next free id and a changed one keeps its id`() {
        addCred(403, 0xD00D, 200)
        site.sql("update Cred set cardNumber = ?, version = version + 1 where unid = ?", 0xBEF0, 401)
        site.sync(driver)
        // Cred 401 keeps id 2 with its new hex. The new cred 403 takes id 4. Through priv 200 it
        // is expected to carry schedule number 16, the same as credential 1.
        val expected = mapOf(1 to ("123456" to listOf(16)), 2 to ("BEF0" to listOf(1, 2, 3)), 3 to ("CAFE" to listOf(1, 2, 3)), 4 to ("D00D" to listOf(16)))
        assertEquals(expected, site.creds(FRONT))
    }

    @Test
    fun `new ids pass over the reserved Master id and ids another credential holds`() {
        val front = driver.doorDriver.doorStates.getValue(10)
        // Marks id 4 as held by cred 402 on door 10, so the new cred must go past it and is
        // expected to get 5.
        site.sql("update SyncStateElement set remoteTag = ? where doorUnid = 10 and objUnid = 402", "4")
        addCred(403, 0xD00D, 200)
        site.sync(driver)
        assertEquals(5, front.ext!!.credUnidToCredId[403])

        // The counter is forced onto the reserved Master id. The next new cred must skip it and
        // land on the id after it.
        front.ext!!.nextCredentialId = DormakabaEPlexDoorDriver.RESERVED_MASTER_CREDENTIAL_ID
        addCred(404, 0xF00D, 200)
        site.sync(driver)
        assertEquals(DormakabaEPlexDoorDriver.RESERVED_MASTER_CREDENTIAL_ID + 1, front.ext!!.credUnidToCredId[404])
    }

    @Test
    fun `a deleted credential leaves the lock`() {
        // The cred's links are deleted before the cred row itself.
        site.sql("delete from CredDoorAccessPriv where creds_unid = 402")
        site.sql("delete from Cred where unid = 402")
        site.sync(driver)
        assertEquals(setOf(1, 2), site.creds(FRONT).keys)
        assertFalse(driver.doorDriver.doorStates.getValue(10).ext!!.credUnidToCredId.containsKey(402))
    }

    @Test
    fun `holder and privilege changes build their credentials again`() {
        // Neither cred's own version changes: only the re-sync the holder or priv asks for shows it.
        site.sql("update Cred set cardNumber = ? where unid = 401", 0xBEF0)
        // Only the holder's version is bumped. The test expects this to rebuild credential 2 (cred
        // 401) with the new card number.
        site.sql("update CredHolder set version = version + 1 where unid = 301")
        site.sync(driver)
        assertEquals("BEF0", site.creds(FRONT)[2]!!.first)

        // With no priv, cred 403 gets no credential on the lock.
        addCred(403, 0xD00D)
        site.sync(driver)
        assertEquals(setOf(1, 2, 3), site.creds(FRONT).keys)
        site.sql("insert into CredDoorAccessPriv (creds_unid, doorAccessPrivs_unid) values (403, 210)")
        // Linking the cred to priv 210 and bumping that priv's version brings the cred onto the
        // lock as id 4, with schedules 1 to 3.
        site.sql("update DoorAccessPriv set version = version + 1 where unid = 210")
        site.sync(driver)
        assertEquals("D00D" to listOf(1, 2, 3), site.creds(FRONT)[4])
    }

    @Test
    fun `credentials without access or a card number stay off the lock`() {
        // Cred 403 has no card number and cred 404 has no priv, so neither reaches the lock.
        addCred(403, null, 200)
        addCred(404, 0xF00D)
        site.sync(driver)
        assertEquals(setOf(1, 2, 3), site.creds(FRONT).keys)

        // Bob loses his access: the push for the next cred no longer carries him.
        site.sql("delete from CredDoorAccessPriv where creds_unid = 402")
        site.sql("update Cred set version = version + 1 where unid = 402")
        addCred(405, 0xD00D, 200)
        site.sync(driver)
        // The freed id 3 is not reused: cred 405 is expected under id 6.
        assertEquals(setOf(1, 2, 6), site.creds(FRONT).keys)
    }

    @Test
    fun `normalizeCredentials sorts, drops duplicates, keeps one Master and enforces the limits`() {
        val lockId = UUID.randomUUID()
        fun cred(id: Int, hex: String, type: UserTypes = UserTypes.V1) = LockCredentialDto(id, hex, type, null)

        val reserved = DormakabaEPlexDoorDriver.RESERVED_MASTER_CREDENTIAL_ID
        // Three V5 entries: 9, the reserved id and 7. Hex "A" appears twice. The expected result
        // is sorted by id and drops id 5, the later "A". Only id 7, the lowest Master, stays V5,
        // and the other two become V0.
        val input = listOf(cred(9, "C", UserTypes.V5), cred(reserved, "R", UserTypes.V5), cred(3, "A"), cred(5, "A"), cred(7, "B", UserTypes.V5))
        assertEquals(
            listOf(cred(3, "A"), cred(7, "B", UserTypes.V5), cred(9, "C", UserTypes.V0), cred(reserved, "R", UserTypes.V0)),
            normalizeCredentials("", lockId, input),
        )

        val noMaster = listOf(cred(1, "A"))
        // With no Master the call throws, unless requireMaster is false.
        assertThrows(SkipDomainObjectException::class.java) { normalizeCredentials("", lockId, noMaster) }
        assertEquals(noMaster, normalizeCredentials("", lockId, noMaster, requireMaster = false))
        val tooMany = (1..DormakabaEPlexDoorDriver.MAX_CREDENTIALS_PER_LOCK + 1).map { cred(it, "$it", if (it == 1) UserTypes.V5 else UserTypes.V1) }
        assertThrows(SkipDomainObjectException::class.java) { normalizeCredentials("", lockId, tooMany) }
        // An empty list passes with the default flags, even with no Master. It throws only when
        // credentialsLoaded is false.
        assertEquals(emptyList<LockCredentialDto>(), normalizeCredentials("", lockId, emptyList()))
        assertThrows(SkipDomainObjectException::class.java) { normalizeCredentials("", lockId, emptyList(), credentialsLoaded = false) }
    }
}
