package z9.drivers.dormakaba.eplex

import java.sql.Time
import z9.om.sched.DoorModeType
import z9.om.sched.SchedDay
import z9.om.sched.SchedElement
import z9.util.Dates

/**
 * Splits overlapping access and door-mode windows into lock schedules that never overlap on a
 * shared day, since the lock grants access and passage by schedule.
 */
class ScheduleOverlapSplitter(private val domain2api: Domain2DormakabaEplex) {
    data class SplitSchedule(
        val days: Set<SchedDay>,
        val startTotalMinutes: Int,
        val endTotalMinutes: Int,
        val passageMode: Boolean,
    )

    private class Window(
        val start: Int,
        val end: Int,
        val days: Set<SchedDay>,
        val passage: Boolean,
        val accessIndex: Int?,
    )

    private data class Piece(
        val start: Int,
        val end: Int,
        val passage: Boolean,
        val accessIndexes: Set<Int>,
    )

    /**
     * Per day, every window is cut at all boundaries of the windows on that day; each piece that
     * some window covers is kept, in passage mode when a passage door-mode window covers it. Pieces
     * alike in minutes, passage mode and covering access windows make one schedule over all their
     * days. Ordered by start, end and days.
     */
    fun splitSchedules(
        access: List<SchedElement>,
        mode: List<Pair<SchedElement, DoorModeType>>,
    ): List<SplitSchedule> {
        val windows =
            access.mapIndexed { index, element -> window(element, false, index) } +
                mode.map { (element, doorModeType) -> window(element, domain2api.isPassageMode(doorModeType), null) }
        val pieceDays = LinkedHashMap<Piece, MutableSet<SchedDay>>()
        for (day in SchedDay.values()) {
            val onDay = windows.filter { day in it.days && it.end > it.start }
            val cuts = onDay.flatMap { listOf(it.start, it.end) }.distinct().sorted()
            for ((start, end) in cuts.zipWithNext()) {
                val covering = onDay.filter { it.start <= start && end <= it.end }
                if (covering.isEmpty()) continue
                val piece = Piece(start, end, covering.any { it.passage }, covering.mapNotNull { it.accessIndex }.toSet())
                pieceDays.getOrPut(piece) { mutableSetOf() } += day
            }
        }
        return pieceDays
            .map { (piece, days) -> SplitSchedule(days, piece.start, piece.end, piece.passage) }
            .sortedWith(compareBy({ it.startTotalMinutes }, { it.endTotalMinutes }, { it.days.sumOf { day -> 1 shl day.ordinal } }))
    }

    private fun window(
        element: SchedElement,
        passage: Boolean,
        accessIndex: Int?,
    ) = Window(minutes(element.start), minutes(element.stop), element.schedDays, passage, accessIndex)

    private fun minutes(time: Time?): Int = if (time == null) 0 else Dates.extractHours(time) * 60 + Dates.extractMinutes(time)
}
