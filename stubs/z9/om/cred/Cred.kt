// Stand-in for the access-control server (host).
package z9.om.cred

import javax.persistence.Entity
import javax.persistence.JoinTable
import javax.persistence.ManyToMany
import javax.persistence.ManyToOne
import z9.om.Obj
import z9.om.cred.priv.DoorAccessPriv
import z9.om.credholder.CredHolder

@Entity
class Cred : Obj() {
    @ManyToOne
    var credHolder: CredHolder? = null

    @ManyToMany
    @JoinTable(name = "CredDoorAccessPriv")
    var doorAccessPrivs: MutableSet<DoorAccessPriv> = mutableSetOf()

    var cardNumber: Long? = null

    var isMaster: Boolean = false
}
