/*
 * Checks how a door's access and door-mode scheds become numbered lock schedules and the schedule
 * numbers on credentials. It covers edits, deletions, scheds the lock cannot take, and the
 * splitter run directly on hand-made elements. Lock schedules are read as (start minute, end
 * minute, passage mode).
 */
package z9.drivers.dormakaba.eplex

import java.sql.Time
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import z9.drivers.dormakaba.eplex.ScheduleOverlapSplitter.SplitSchedule
import z9.drivers.dormakaba.eplex.TestSite.Companion.FRONT
import z9.drivers.dormakaba.eplex.TestSite.Companion.OFFICE
import z9.om.sched.DoorModeType
import z9.om.sched.SchedDay
import z9.om.sched.SchedDay.MON
import z9.om.sched.SchedDay.TUES
import z9.om.sched.SchedDay.WED
import z9.om.sched.SchedElement

class ScheduleTest {
    private val site = TestSite()
    private val driver = site.start()

    /** The lock's schedules as (start, end, passage mode). */
    private fun windows(lock: UUID) = site.lock(lock).lockSchedules!!.map { Triple(it.startTotalMinutes, it.endTotalMinutes, it.passageMode) }

    @Test
    fun `access and passage windows are split into numbered lock schedules`() {
        // 480 to 1080 runs from 08:00 to 18:00, with passage from 540 (09:00) to 720 (12:00).
        // Credential 2 opens in all three lock schedules.
        assertEquals(listOf(Triple(480, 540, false), Triple(540, 720, true), Triple(720, 1080, false)), windows(FRONT))
        assertEquals(listOf(1, 2, 3), site.lock(FRONT).lockSchedules!!.map { it.number })
        assertEquals(listOf(1, 2, 3), site.creds(FRONT)[2]!!.second)
        // The office door gets office hours through its DevGroup, and no passage window.
        assertEquals(listOf(Triple(480, 1080, false)), windows(OFFICE))

        // Only the Sched version is bumped. The element's new stop at 1020 minutes is expected to
        // arrive through that bump.
        site.sql("update SchedElement set stop = '17:00:00' where unid = 101")
        site.sql("update Sched set version = version + 1 where unid = 100")
        site.sync(driver)
        assertEquals(listOf(Triple(480, 540, false), Triple(540, 720, true), Triple(720, 1020, false)), windows(FRONT))
    }

    @Test
    fun `a deleted schedule is dropped and the rest split again`() {
        // The policy goes first, then sched 110's element days, element and sched row. Only the
        // 480 to 1080 access window is left.
        site.sql("delete from ScheduledDoorModePolicy")
        site.sql("delete from SchedElementDay where SchedElement_unid = 111")
        site.sql("delete from SchedElement where unid = 111")
        site.sql("delete from Sched where unid = 110")
        site.sync(driver)
        assertEquals(listOf(Triple(480, 1080, false)), windows(FRONT))
        // The credentials follow the new numbers.
        assertEquals(listOf(1), site.creds(FRONT)[2]!!.second)
    }

    @Test
    fun `the lock keeps one window a schedule, and none of a schedule it cannot take`() {
        // A second element on sched 100, 06:00 to 07:00 on Saturday. The test expects the lock to
        // keep this window for sched 100 in place of 08:00 to 18:00. This leaves only 360 to 420
        // and the untouched passage window.
        site.sql("insert into SchedElement (unid, sched_unid, start, stop) values (102, 100, '06:00:00', '07:00:00')")
        site.sql("insert into SchedElementDay (SchedElement_unid, schedDays) values (102, 'SAT')")
        site.sql("update Sched set version = version + 1 where unid = 100")
        // Linked to the front door: no elements, no days, no start, neither use; 124 is linked to no door.
        site.sql(
            "insert into Sched (unid, version, accessOnly, doorModeOnly) values " +
                "(120, 1, true, false), (121, 1, true, false), (122, 1, true, false), (123, 1, false, false), (124, 1, true, false)",
        )
        site.sql("insert into SchedElement (unid, sched_unid, start, stop) values (131, 121, '01:00:00', '02:00:00'), (132, 122, null, '02:00:00'), (133, 123, '01:00:00', '02:00:00'), (134, 124, '01:00:00', '02:00:00')")
        site.sql("insert into SchedElementDay (SchedElement_unid, schedDays) values (132, 'SUN'), (133, 'SUN'), (134, 'SUN')")
        // Privilege elements 140 to 143 link scheds 120 to 123 to door 10 through priv 210. Sched
        // 122 is dropped even though the splitter would read its null start as minute 0.
        site.sql("insert into DoorAccessPrivElement (unid, priv_unid, door_unid, sched_unid) values (140, 210, 10, 120), (141, 210, 10, 121), (142, 210, 10, 122), (143, 210, 10, 123)")
        site.sync(driver)
        assertEquals(listOf(Triple(360, 420, false), Triple(540, 720, true)), windows(FRONT))
        val earliest = site.lock(FRONT).lockSchedules!![0]
        // The kept window carries only its own day, Saturday.
        assertTrue(earliest.saturdayEnabled && !earliest.mondayEnabled)
    }

    @Test
    fun `the splitter cuts at every boundary of a day and merges like pieces across days`() {
        fun element(start: String, stop: String, vararg days: SchedDay) =
            SchedElement().apply { this.start = Time.valueOf(start); this.stop = Time.valueOf(stop); schedDays = days.toMutableSet() }
        val splitter = ScheduleOverlapSplitter(Domain2DormakabaEplex())
        // Trace: WED 540–540 is dropped since end must exceed start. MON windows 480–720, 600–660
        // and passage 660–780 cut at 480, 600, 660, 720 and 780. TUES windows 480–720, LOCKED
        // 420–540 and passage 660–780 cut at 420, 480, 540, 660, 720 and 780.
        val access = listOf(element("08:00:00", "12:00:00", MON, TUES), element("10:00:00", "11:00:00", MON), element("09:00:00", "09:00:00", WED))
        // The LOCKED window is not passage, but it still makes the plain piece 420–480. The pieces
        // 660–720 and 720–780 match on both days, so each merges into one MON+TUES schedule.
        val mode = listOf(element("11:00:00", "13:00:00", MON, TUES) to DoorModeType.UNLOCKED, element("07:00:00", "09:00:00", TUES) to DoorModeType.LOCKED)
        assertEquals(
            listOf(
                SplitSchedule(setOf(TUES), 420, 480, false),
                SplitSchedule(setOf(TUES), 480, 540, false),
                SplitSchedule(setOf(MON), 480, 600, false),
                SplitSchedule(setOf(TUES), 540, 660, false),
                SplitSchedule(setOf(MON), 600, 660, false),
                SplitSchedule(setOf(MON, TUES), 660, 720, true),
                SplitSchedule(setOf(MON, TUES), 720, 780, true),
            ),
            splitter.splitSchedules(access, mode),
        )
    }
}
