/*
 * Checks how Hol rows on calendar 500 reach the FRONT lock as (first day, last day) pairs.
 * Additions and deletions must show up, and holidays are projected over this year and the next
 * ten. The nearest come first, there are at most 32, and the list is empty once the calendar is
 * gone. All dates are relative to the day of the run.
 */
package z9.drivers.dormakaba.eplex

import java.time.LocalDate
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import z9.drivers.dormakaba.eplex.TestSite.Companion.FRONT

class HolidayTest {
    private val site = TestSite()
    private val today = LocalDate.now()

    /**
     * Inserts a holiday at version 1 on calendar 500.
     */
    private fun addHol(
        unid: Int,
        date: LocalDate,
        numDays: Int = 1,
        isRepeat: Boolean = false,
        numYearsRepeat: Int? = null,
        isPreserveSchedDay: Boolean = false,
    ) = site.sql(
        "insert into Hol (unid, version, holCal_unid, date, numDays, isRepeat, numYearsRepeat, isPreserveSchedDay) values (?, 1, 500, ?, ?, ?, ?, ?)",
        unid, date, numDays, isRepeat, numYearsRepeat, isPreserveSchedDay,
    )

    /** The lock's holidays as (first day, last day). */
    private fun holidays() = site.lock(FRONT).lockHolidays!!.map { it.startDate.toLocalDate() to it.endDate.toLocalDate() }

    @Test
    fun `an added or deleted holiday reaches the lock`() {
        // The driver starts inside each test, so the second test can replace every holiday before
        // the first push.
        val driver = site.start()
        addHol(503, today.plusDays(3))
        site.sync(driver)
        assertTrue(today.plusDays(3) to today.plusDays(3) in holidays())
        site.sql("delete from Hol where unid = 503")
        site.sync(driver)
        assertFalse(today.plusDays(3) in holidays().map { it.first })
    }

    @Test
    fun `holidays are projected over this year and the next ten, nearest first, at most 32`() {
        site.sql("delete from Hol")
        val soon = today.plusDays(10)
        addHol(510, soon)
        // A past holiday (511) and one marked isPreserveSchedDay (515) are both expected to stay
        // off the lock, as checked below.
        addHol(511, today.minusDays(1))
        addHol(512, soon.minusYears(3), isRepeat = true, numYearsRepeat = 4)
        // Repeats with no numYearsRepeat. Its first projected day falls next year, and its last
        // falls in today.year + 10.
        addHol(513, soon.plusYears(1).plusDays(1), isRepeat = true)
        // numDays 3 gives a last day two days after the first.
        addHol(514, soon.plusDays(2), numDays = 3)
        addHol(515, soon.plusDays(3), isPreserveSchedDay = true)
        val driver = site.start()
        val got = holidays()
        assertTrue(soon to soon in got)
        assertTrue(soon.plusDays(2) to soon.plusDays(4) in got)
        assertEquals(emptySet<LocalDate>(), got.map { it.first }.intersect(setOf(today.minusDays(1), soon.plusDays(3))))
        // 510 and 512 share a day; 512 repeats for four years after its own, three years back.
        assertEquals(listOf(soon, soon, soon.plusYears(1)), got.map { it.first }.filter { it.monthValue == soon.monthValue && it.dayOfMonth == soon.dayOfMonth })
        val repeating = got.map { it.first }.filter { it.monthValue == soon.plusDays(1).monthValue && it.dayOfMonth == soon.plusDays(1).dayOfMonth }
        assertEquals(soon.plusYears(1).plusDays(1), repeating.first())
        assertEquals(today.year + 10, repeating.last().year)

        // Four more yearly holidays, at today plus 20 to 23 days, push the projection past 32
        // entries.
        for (unid in 520..523) addHol(unid, today.plusDays(unid - 500L), isRepeat = true)
        site.sync(driver)
        val capped = holidays()
        assertEquals(32, capped.size)
        // Nearest first: the cut removes the latest years, so nothing is left in today.year + 10.
        assertTrue(capped.maxOf { it.first.year } < today.year + 10)

        site.sql("delete from Hol")
        // Once the calendar is gone, the lock gets an empty holiday list rather than null, since
        // holidays() applies !! to it.
        site.sql("delete from HolCal")
        site.sync(driver)
        assertEquals(emptyList<Any>(), holidays())
    }
}
