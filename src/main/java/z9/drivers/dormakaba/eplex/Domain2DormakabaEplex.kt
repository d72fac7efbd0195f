package z9.drivers.dormakaba.eplex

import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.dormakaba.eplex.api.om.LockCredentialDto
import z9.drivers.dormakaba.eplex.api.om.UserTypes
import z9.om.cred.Cred
import z9.om.sched.DoorModeType

/** Turns the database's objects into the ePlex API's. */
class Domain2DormakabaEplex {
    /** The card number goes to the lock in upper-case hex; a master cred is the lock's Master. */
    fun toLockCredential(
        cred: Cred,
        scheduleNumbers: List<Int>?,
        credId: Int,
    ): LockCredentialDto {
        val cardNumber = cred.cardNumber ?: throw UnconvertableDomainObjectException("Cred ${cred.unid} has no card number")
        return LockCredentialDto(
            id = credId,
            hex = cardNumber.toString(16).uppercase(),
            type = if (cred.isMaster) UserTypes.V5 else UserTypes.V1,
            scheduleNumbers = scheduleNumbers,
        )
    }

    /** Whether the door mode leaves the lock open (passage). */
    fun isPassageMode(doorModeType: DoorModeType): Boolean = doorModeType == DoorModeType.UNLOCKED
}
