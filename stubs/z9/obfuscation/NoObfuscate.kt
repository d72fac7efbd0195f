// Stand-in for the access-control server (host): marks names its loader finds by reflection.
package z9.obfuscation

annotation class NoObfuscate(val reason: NoObfuscateReason)

enum class NoObfuscateReason { REFLECTION }
