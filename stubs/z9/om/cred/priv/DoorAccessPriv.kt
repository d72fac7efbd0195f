// Stand-in for the access-control server (host): a door access privilege; each element grants a
// door or a DevGroup, during a sched or (with none) always.
package z9.om.cred.priv

import javax.persistence.Entity
import javax.persistence.ManyToMany
import javax.persistence.ManyToOne
import javax.persistence.OneToMany
import z9.om.Obj
import z9.om.cred.Cred
import z9.om.dev.types.DevGroup
import z9.om.dev.types.Door
import z9.om.sched.Sched

@Entity
class DoorAccessPriv : Obj() {
    var name: String? = null

    @OneToMany(mappedBy = "priv")
    var elements: MutableList<DoorAccessPrivElement> = mutableListOf()

    @ManyToMany(mappedBy = "doorAccessPrivs")
    var creds: MutableSet<Cred> = mutableSetOf()
}

@Entity
class DoorAccessPrivElement : Obj() {
    @ManyToOne
    var priv: DoorAccessPriv? = null

    @ManyToOne
    var door: Door? = null

    @ManyToOne
    var devGroup: DevGroup? = null

    @ManyToOne
    var sched: Sched? = null
}
