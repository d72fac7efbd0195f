// Stand-in for the access-control server (host).
package z9.om.credholder

import javax.persistence.Entity
import javax.persistence.OneToMany
import z9.om.Obj
import z9.om.cred.Cred

@Entity
class CredHolder : Obj() {
    var name: String? = null

    @OneToMany(mappedBy = "credHolder")
    var creds: MutableList<Cred> = mutableListOf()
}
