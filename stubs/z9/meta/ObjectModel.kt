// Stand-in for the access-control server (host).
package z9.meta

import org.hibernate.Hibernate

object ObjectModel {
    /** [obj] without its Hibernate proxy when it is a [cls], else null. */
    fun <T> proxySafeCast(
        obj: Any?,
        cls: Class<T>,
    ): T? = Hibernate.unproxy(obj)?.takeIf { cls.isInstance(it) }?.let { cls.cast(it) }
}
