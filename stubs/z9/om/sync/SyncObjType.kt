// Stand-in for the access-control server (host): the kinds of object a driver syncs.
package z9.om.sync

import z9.om.Obj
import z9.om.cred.Cred
import z9.om.cred.priv.DoorAccessPriv
import z9.om.credholder.CredHolder
import z9.om.sched.Hol
import z9.om.sched.Sched

/** In the order of a sync pass among equal sort orders. */
enum class SyncObjType(val objClass: Class<out Obj>) {
    SCHED(Sched::class.java),
    HOL(Hol::class.java),
    CRED(Cred::class.java),
    CRED_HOLDER(CredHolder::class.java),
    PRIV(DoorAccessPriv::class.java),
}

enum class SyncObjSubType { CRED_DOOR, PRIV_DOOR, SCHED_ACCESS, SCHED_DOOR_MODE }
