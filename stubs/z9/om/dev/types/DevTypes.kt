// Stand-in for the access-control server (host): the kinds of device the driver reads.
package z9.om.dev.types

import javax.persistence.Entity
import javax.persistence.JoinTable
import javax.persistence.ManyToMany
import z9.om.dev.Dev

@Entity
class Controller : Dev() {
    /** Base URL of the gateway an integration controller talks to. */
    var gatewayAddress: String? = null
}

@Entity
class Door : Dev()

@Entity
class DevGroup : Dev() {
    @ManyToMany
    @JoinTable(name = "DevGroupMember")
    var members: MutableSet<Dev> = mutableSetOf()
}
