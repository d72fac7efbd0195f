// Stand-in for the access-control server (host): what each door has synced, kept in the database.
package z9.drivers.sync

import javax.persistence.Entity
import javax.persistence.EnumType
import javax.persistence.Enumerated
import javax.persistence.GeneratedValue
import javax.persistence.Id
import org.hibernate.Session
import z9.om.Obj
import z9.om.sync.SyncObjType

/** The version of an object last synced to a door, and the device's tag for it. */
@Entity
class SyncStateElement(
    var doorUnid: Int = 0,
    @Enumerated(EnumType.STRING)
    var syncObjType: SyncObjType = SyncObjType.CRED,
    var objUnid: Int = 0,
    var objVersion: Int? = null,
    var remoteTag: String? = null,
) {
    @Id
    @GeneratedValue
    var id: Long? = null
}

class SyncUpdateSpec(
    val syncObjType: SyncObjType,
    val objUnid: Int,
    var objVersion: Int?,
    var remoteTag: String?,
) {
    companion object {
        fun buildUpdate(
            obj: Obj,
            remoteTag: String?,
            @Suppress("UNUSED_PARAMETER") unused: Any?,
        ): SyncUpdateSpec =
            SyncUpdateSpec(SyncObjType.values().first { it.objClass.isInstance(obj) }, obj.unid, obj.version, remoteTag)
    }
}

class SyncStateTracker(private val doorUnid: Int) {
    fun getSyncStateElements_AllForType(
        session: Session,
        type: SyncObjType,
    ): List<SyncStateElement> = query(session, type, "").list()

    fun getSyncStateElement_MatchingObjUnid(
        session: Session,
        type: SyncObjType,
        objUnid: Int,
    ): SyncStateElement? = query(session, type, " and objUnid = :value").setParameter("value", objUnid).uniqueResult()

    fun getSyncStateElement_MatchingRemoteTag(
        session: Session,
        type: SyncObjType,
        remoteTag: String,
    ): SyncStateElement? = query(session, type, " and remoteTag = :value").setParameter("value", remoteTag).setMaxResults(1).uniqueResult()

    /** Records the spec's version and tag for its object, adding the element if it is new. */
    fun execute(
        session: Session,
        spec: SyncUpdateSpec,
    ) {
        val element =
            getSyncStateElement_MatchingObjUnid(session, spec.syncObjType, spec.objUnid)
                ?: SyncStateElement(doorUnid, spec.syncObjType, spec.objUnid).also { session.persist(it) }
        element.objVersion = spec.objVersion
        element.remoteTag = spec.remoteTag
    }

    private fun query(
        session: Session,
        type: SyncObjType,
        condition: String,
    ) = session.createQuery("from SyncStateElement where doorUnid = :door and syncObjType = :type$condition", SyncStateElement::class.java)
        .setParameter("door", doorUnid)
        .setParameter("type", type)
}
