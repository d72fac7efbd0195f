// Stand-in for the access-control server (host): devices, one table for every kind.
package z9.om.dev

import javax.persistence.Entity
import javax.persistence.EnumType
import javax.persistence.Enumerated
import javax.persistence.Inheritance
import javax.persistence.InheritanceType
import javax.persistence.ManyToOne
import z9.om.Obj

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
abstract class Dev : Obj() {
    var name: String? = null

    @ManyToOne
    var physicalParent: Dev? = null

    @Enumerated(EnumType.STRING)
    var devPlatform: DevPlatform? = null

    @Enumerated(EnumType.STRING)
    var devMod: DevMod? = null

    var externalId: String? = null
}

enum class DevPlatform { DORMAKABA_EPLEX }

enum class DevMod { DOOR_DORMAKABA_EPLEX }
