package z9.drivers.dormakaba.eplex

import java.sql.Time
import java.util.UUID
import z9.drivers.dormakaba.eplex.api.om.LockCredentialDto
import z9.drivers.dormakaba.eplex.api.om.LockHolidayDto
import z9.drivers.dormakaba.eplex.api.om.LockScheduleDto
import z9.om.sched.DoorModeType
import z9.om.sched.SchedDay

/** What one ePlex door's lock should hold, and the maps that build it. */
class DormakabaEPlexDoorStateExtension(val controllerExt: DormakabaEPlexControllerExt) {
    var lockId: UUID? = null
    val lockCredentials = mutableListOf<LockCredentialDto>()
    val lockSchedules = mutableListOf<LockScheduleDto>()
    val lockHolidays = mutableListOf<LockHolidayDto>()
    val credUnidToCredId = mutableMapOf<Int, Int>()
    val credIdToCredUnid = mutableMapOf<Int, Int>()

    /** Sched unid to its access window. */
    val accessSchedData = mutableMapOf<Int, StoredSchedElement>()

    /** Sched unid to its door-mode window and mode. */
    val modeSchedData = mutableMapOf<Int, Pair<StoredSchedElement, DoorModeType>>()

    /** Access sched unid to the numbers of the lock schedules inside it. */
    val accessUnidToScheduleNumbers = mutableMapOf<Int, Set<Int>>()

    /** Creds to build again on the next pass. */
    val pendingCredReSyncUnids = mutableSetOf<Int>()
    var loadedFromDb = false
    var nextCredentialId = 1
}

/** The one window of a sched that the lock keeps. */
data class StoredSchedElement(
    val start: Time?,
    val stop: Time?,
    val days: Set<SchedDay>,
)
