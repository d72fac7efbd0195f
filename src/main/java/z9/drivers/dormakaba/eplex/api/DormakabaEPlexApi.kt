package z9.drivers.dormakaba.eplex.api

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.UUID
import z9.drivers.dormakaba.eplex.api.om.LockSettingsDto

/** Client of the ePlex gateway at [baseUrl]. */
class DormakabaEPlexApi(private val baseUrl: String) {
    private val client = HttpClient.newHttpClient()

    /** Sends the complete settings of one lock; throws unless the gateway takes them. */
    fun lockConfigure(
        lockId: UUID,
        settings: LockSettingsDto,
    ) {
        val request =
            HttpRequest.newBuilder(URI.create("$baseUrl/locks/$lockId/configure"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(settings)))
                .build()
        val response = client.send(request, HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() !in 200..299) {
            throw IOException("lockConfigure $lockId: HTTP ${response.statusCode()} ${response.body()}")
        }
    }

    companion object {
        /** The gateway's JSON: dates as ISO text. */
        val mapper: ObjectMapper =
            jacksonObjectMapper().registerModule(JavaTimeModule()).disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
    }
}

/** Nothing of the gateway is cached yet. */
class DormakabaEPlexApiCache
