// Stand-in for the ePlex gateway (a device): an HTTP server on a loopback port that takes each
// lock's settings (POST /locks/{lockId}/configure, JSON), keeps the latest per lock and answers 204;
// 404 for any other path.
package eplex.gateway

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import z9.drivers.dormakaba.eplex.api.DormakabaEPlexApi
import z9.drivers.dormakaba.eplex.api.om.LockSettingsDto

/** Listens on [port] of the loopback address; 0 takes a free one. */
class EPlexGatewayStandIn(port: Int) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** Lock id to the settings it holds. */
    val locks = ConcurrentHashMap<UUID, LockSettingsDto>()

    val address: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val lockId = Regex("/locks/([0-9a-fA-F-]{36})/configure").matchEntire(exchange.requestURI.path)?.groupValues?.get(1)
            val status =
                if (exchange.requestMethod == "POST" && lockId != null) {
                    locks[UUID.fromString(lockId)] = DormakabaEPlexApi.mapper.readValue(exchange.requestBody, LockSettingsDto::class.java)
                    204
                } else {
                    404
                }
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
