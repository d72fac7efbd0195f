// Stand-in for the access-control server (host): the failures a driver reports to it.
package z9.drivers

import z9.om.dev.state.CommOfflineReason

class CommOfflineReasonException(
    val reason: CommOfflineReason,
    message: String?,
    cause: Throwable?,
) : Exception(message, cause) {
    constructor(reason: CommOfflineReason, message: String) : this(reason, message, null)
    constructor(reason: CommOfflineReason, cause: Throwable) : this(reason, cause.message, cause)
}

class ControllerOfflineException(message: String) : Exception(message)

/** The object is not for this door; the sync records it as done. */
class SkipDomainObjectException(message: String) : Exception(message)

/** The object cannot be put into the device's form; the sync records it as done. */
class UnconvertableDomainObjectException(message: String) : Exception(message)
