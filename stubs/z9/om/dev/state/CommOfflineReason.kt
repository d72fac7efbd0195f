// Stand-in for the access-control server (host).
package z9.om.dev.state

enum class CommOfflineReason { GENERIC }
