// Stand-in for the access-control server (host): which doors a credential may open, and when.
package z9.drivers.access

import org.joda.time.DateTime
import z9.om.cred.Cred
import z9.om.cred.priv.DoorAccessPrivElement
import z9.om.dev.types.DevGroup
import z9.om.dev.types.Door

class SchedsOrAlways(
    val always: Boolean,
    val schedUnids: Set<Int>,
) {
    fun isNever(): Boolean = !always && schedUnids.isEmpty()

    companion object {
        /** From the cred's privilege elements naming [door]; one without a sched grants always. */
        fun getAccessGrantedScheds(
            cred: Cred,
            door: Door,
            @Suppress("UNUSED_PARAMETER") at: DateTime,
        ): SchedsOrAlways {
            val elements = cred.doorAccessPrivs.flatMap { it.elements }.filter { RestrictionEvaluator.namesDoor(it, door.unid) }
            return SchedsOrAlways(elements.any { it.sched == null }, elements.mapNotNull { it.sched?.unid }.toSet())
        }
    }
}

object RestrictionEvaluator {
    fun inDevGroup(
        doorUnid: Int,
        devGroup: DevGroup,
    ): Boolean = devGroup.members.any { it.unid == doorUnid }

    /** The element names the door itself or a DevGroup holding it. */
    fun namesDoor(
        element: DoorAccessPrivElement,
        doorUnid: Int,
    ): Boolean = element.door?.unid == doorUnid || element.devGroup?.let { inDevGroup(doorUnid, it) } == true
}
