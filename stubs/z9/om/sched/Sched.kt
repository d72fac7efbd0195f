// Stand-in for the access-control server (host): schedules, door modes and holidays.
package z9.om.sched

import java.sql.Date
import java.sql.Time
import javax.persistence.CollectionTable
import javax.persistence.ElementCollection
import javax.persistence.Embeddable
import javax.persistence.Embedded
import javax.persistence.Entity
import javax.persistence.EnumType
import javax.persistence.Enumerated
import javax.persistence.FetchType
import javax.persistence.ManyToOne
import javax.persistence.OneToMany
import z9.om.Obj
import z9.om.cred.priv.DoorAccessPrivElement
import z9.om.dev.types.Door

@Entity
class Sched : Obj() {
    var name: String? = null

    @Embedded
    val uses: SchedUses? = null

    @OneToMany(mappedBy = "sched")
    var elements: MutableList<SchedElement> = mutableListOf()

    @OneToMany(mappedBy = "sched")
    var doorAccessPrivElements: MutableList<DoorAccessPrivElement> = mutableListOf()

    @OneToMany(mappedBy = "sched")
    var scheduledDoorModePolicies: MutableList<ScheduledDoorModePolicy> = mutableListOf()
}

@Embeddable
class SchedUses {
    var accessOnly: Boolean = false
    var doorModeOnly: Boolean = false
}

@Entity
class SchedElement : Obj() {
    @ManyToOne
    var sched: Sched? = null

    var start: Time? = null
    var stop: Time? = null

    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "SchedElementDay")
    @Enumerated(EnumType.STRING)
    var schedDays: MutableSet<SchedDay> = mutableSetOf()
}

enum class SchedDay { SUN, MON, TUES, WED, THUR, FRI, SAT }

/** A door put into [doorModeType] during its sched. */
@Entity
class ScheduledDoorModePolicy : Obj() {
    @ManyToOne
    var sched: Sched? = null

    @ManyToOne
    var door: Door? = null

    @Enumerated(EnumType.STRING)
    var doorModeType: DoorModeType = DoorModeType.CARD_ONLY
}

enum class DoorModeType { CARD_ONLY, UNLOCKED, LOCKED }

@Entity
class HolCal : Obj() {
    var name: String? = null

    @OneToMany(mappedBy = "holCal")
    var hols: MutableList<Hol> = mutableListOf()
}

@Entity
class Hol : Obj() {
    @ManyToOne
    var holCal: HolCal? = null

    var date: Date = Date(0)
    var numDays: Int = 1
    var isRepeat: Boolean = false
    val numYearsRepeat: Int? = null
    var isPreserveSchedDay: Boolean = false
}
