// Stand-in for the access-control server (host): its database, Hibernate over H2.
package z9.db

import java.io.Reader
import org.h2.tools.RunScript
import org.hibernate.CacheMode
import org.hibernate.Session
import org.hibernate.SessionFactory
import org.hibernate.cfg.AvailableSettings
import org.hibernate.cfg.Configuration
import z9.drivers.sync.SyncStateElement
import z9.om.cred.Cred
import z9.om.cred.priv.DoorAccessPriv
import z9.om.cred.priv.DoorAccessPrivElement
import z9.om.credholder.CredHolder
import z9.om.dev.Dev
import z9.om.dev.types.Controller
import z9.om.dev.types.DevGroup
import z9.om.dev.types.Door
import z9.om.sched.Hol
import z9.om.sched.HolCal
import z9.om.sched.Sched
import z9.om.sched.SchedElement
import z9.om.sched.ScheduledDoorModePolicy
import z9.util.Dates

/** Opens sessions on the H2 database at [jdbcUrl], whose tables Hibernate creates. */
class DbFacade(jdbcUrl: String) {
    /**
     * The "create" setting has Hibernate drop and create the tables of the listed classes when the
     * factory is built, so each DbFacade starts with an empty schema that applySql then fills.
     */
    private val sessionFactory: SessionFactory =
        Configuration().apply {
            setProperty(AvailableSettings.URL, jdbcUrl)
            setProperty(AvailableSettings.DIALECT, "org.hibernate.dialect.H2Dialect")
            setProperty(AvailableSettings.HBM2DDL_AUTO, "create")
            listOf(
                Dev::class.java, Controller::class.java, Door::class.java, DevGroup::class.java,
                Cred::class.java, CredHolder::class.java, DoorAccessPriv::class.java, DoorAccessPrivElement::class.java,
                Sched::class.java, SchedElement::class.java, ScheduledDoorModePolicy::class.java,
                Hol::class.java, HolCal::class.java, SyncStateElement::class.java,
            ).forEach { addAnnotatedClass(it) }
        }.buildSessionFactory()

    fun openSession(): Session = sessionFactory.openSession()

    fun openSessionNoCache(): Session? = openSession().apply { cacheMode = CacheMode.IGNORE }

    /** Commits an open transaction, then closes the session. */
    fun closeSession(session: Session?) {
        if (session == null) return
        try {
            if (session.transaction.isActive) session.transaction.commit()
        } finally {
            session.close()
        }
    }

    /** Applies an SQL script as it is, in one transaction. */
    fun applySql(script: Reader) {
        val session = openSession()
        try {
            session.beginTransaction()
            session.doWork { RunScript.execute(it, script) }
        } finally {
            closeSession(session)
        }
    }

    companion object {
        init {
            // Hibernate logs through SLF4J, as the host does.
            System.setProperty("org.jboss.logging.provider", "slf4j")
        }

        fun beginTransactionIfNotActive(session: Session?) {
            if (session != null && !session.transaction.isActive) session.beginTransaction()
        }

        /**
         * Despite the name, this is a plain session.get, which Hibernate answers from the
         * session's first-level cache when the entity is already loaded there.
         */
        fun <T> getNoCache(
            session: Session,
            cls: Class<T>,
            unid: Int,
        ): T? = session.get(cls, unid)

        /** The site's one holiday calendar, which every door keeps. */
        fun getSingletonHolCal(
            session: Session,
            @Suppress("UNUSED_PARAMETER") door: Door,
        ): HolCal? = session.createQuery("from HolCal order by unid", HolCal::class.java).setMaxResults(1).uniqueResult()

        fun getSortedElements_IgnoreYear(holCal: HolCal): List<Hol> =
            holCal.hols.sortedWith(compareBy({ Dates.extractMonth(it.date) }, { Dates.extractDay(it.date) }))

        fun getSortedElements(sched: Sched): List<SchedElement> = sched.elements.sortedBy { it.start }
    }
}
