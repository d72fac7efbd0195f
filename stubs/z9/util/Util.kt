// Stand-in for the access-control server (host): its date and logging helpers.
package z9.util

import java.sql.Date
import java.sql.Time
import java.time.LocalDate
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import z9.om.Obj

object Dates {
    fun extractHours(time: Time): Int = time.toLocalTime().hour

    fun extractMinutes(time: Time): Int = time.toLocalTime().minute

    fun extractYear(date: Date): Int = date.toLocalDate().year

    /** 1 to 12. */
    fun extractMonth(date: Date): Int = date.toLocalDate().monthValue

    fun extractDay(date: Date): Int = date.toLocalDate().dayOfMonth

    /** A day past the month's end runs on into the next month (29 February in a common year is 1 March). */
    fun buildSqlDate(
        year: Int,
        month: Int,
        day: Int,
    ): Date = Date.valueOf(LocalDate.of(year, month, 1).plusDays(day - 1L))
}

object Logging {
    fun getLogger(cls: Class<*>): Logger = LoggerFactory.getLogger(cls)

    fun toRefString(obj: Obj): String = "${obj.javaClass.simpleName}[${obj.unid}]"
}
