// Stand-in for the access-control server (host): the base of its persistent objects.
package z9.om

import javax.persistence.Id
import javax.persistence.MappedSuperclass

@MappedSuperclass
abstract class Obj {
    @Id
    var unid: Int = 0

    /** Bumped by every change of a synced object. */
    var version: Int? = null
}
