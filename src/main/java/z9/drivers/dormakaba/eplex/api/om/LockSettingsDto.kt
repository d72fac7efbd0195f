package z9.drivers.dormakaba.eplex.api.om

import java.time.OffsetDateTime

/** The complete settings of one lock, as the gateway takes them. */
data class LockSettingsDto(
    val settingsVersion: Int,
    val functionType: FunctionTypes,
    val relockTime: Int,
    val extendedRelockTime: Int,
    val wrongCodeAttempts: Int,
    val lockoutTime: Int,
    val volume: Int,
    val lockSchedules: List<LockScheduleDto>?,
    val lockHolidays: List<LockHolidayDto>?,
    val lockCredentials: List<LockCredentialDto>?,
)

/** A credential on the lock: its id there, the card number in hex, the schedules it opens in. */
data class LockCredentialDto(
    val id: Int,
    val hex: String?,
    val type: UserTypes,
    val scheduleNumbers: List<Int>?,
)

/** A lock schedule: its number (1 to 16), its days, its minutes of the day, and whether the lock stays open. */
data class LockScheduleDto(
    val number: Int,
    val sundayEnabled: Boolean,
    val mondayEnabled: Boolean,
    val tuesdayEnabled: Boolean,
    val wednesdayEnabled: Boolean,
    val thursdayEnabled: Boolean,
    val fridayEnabled: Boolean,
    val saturdayEnabled: Boolean,
    val startTotalMinutes: Int,
    val endTotalMinutes: Int,
    val passageMode: Boolean,
)

/** A holiday on the lock, from its first to its last day. */
data class LockHolidayDto(
    val startDate: OffsetDateTime,
    val endDate: OffsetDateTime,
)

enum class FunctionTypes {
    /** The lock's standard function. */
    V0,
}

enum class UserTypes {
    /** Manager. */
    V0,

    /** User. */
    V1,

    /** Master. */
    V5,
}
