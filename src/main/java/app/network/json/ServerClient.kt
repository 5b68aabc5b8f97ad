/*
 * Checks a batch of events, builds one JSON body from them and posts it through an HttpConnector
 * that retries server errors. All events must agree on opaId, uploadUrl and gZipEnabled, because
 * the key, URL and compression are then taken from the first event. Client headers are merged with
 * the first event's headers, and any response that is not a success is thrown as an
 * HttpResponseException.
 */
package app.network.json

import android.text.TextUtils
import fm.backtracks.analytics.android.data.Event
import fm.backtracks.analytics.android.log.Logger
import java.net.URL

/**
 * ServerClient builds and sends the HTTPRequest to given server
 */
class ServerClient(private var userAgent: String,
                   private var headers: Map<String, String>?,
                   maxRetries: Int) {

    /**
     * A maxRetries of 0 or less makes every send throw IllegalArgumentException, since attempt 0
     * has no earlier response to return.
     */
    private val connector: HttpConnector = HttpConnector(maxRetries)

    /**
     * Send a batch of events to the server
     */
    @Throws(RuntimeException::class)
    fun sendBatch(events: List<Event>): HttpStatus {
        if (events.isEmpty())
            throw IllegalArgumentException("Cannot send an empty list of Events.")

        // On a non-empty list, any mix is caught; for example, ids [a, a, b] give a distinct size
        // of 2.
        if (events.map { it.opaId }.distinct().size != 1)
            throw IllegalArgumentException("Events with different 'opaIdentifier's cannot be sent in a batch together.")

        if (events.map { it.uploadUrl }.distinct().size != 1)
            throw IllegalArgumentException("Events with different 'uploadUrl's cannot be sent in a batch together.")

        if (events.map { it.gZipEnabled }.distinct().size != 1)
            throw IllegalArgumentException("Events with different 'gZipEnabled's cannot be sent in a batch together.")

        val uploadURL = URL(events.first().uploadUrl)

        val opaIdentifier = events.first().opaId
        // Each event's json is inserted verbatim and must already be a JSON value; two events give
        // {"key": "id", "data": [e1,e2]}.
        val json =
                "{" +
                        "\"key\": \"" + opaIdentifier + "\", " +
                        "\"data\": [" + TextUtils.join(",", events.map { it.json }) +
                        "]" +
                        "}"

        // On a key clash, the plus operator keeps the right-hand entry, so an event header
        // overrides a client header; null maps count as empty.
        val finalHeaders = (this.headers ?: mapOf()) + (events.first().requestHeaders ?: mapOf())

        Logger.instance.debug("[ServerClient]: Sending JSON to server: $json")

        // Starting at attempt 0 with no earlier response begins the connector's retry chain.
        val response = connector.execute(
                HttpRequest(
                        url = uploadURL,
                        method = HttpMethod.POST.value,
                        body = json,
                        userAgent = this.userAgent,
                        headers = finalHeaders,
                        gzipEnabled = events.first().gZipEnabled
                ),
                0,
                null
        )

        Logger.instance.debug("[ServerClient]: response from server: ${response.code} -> ${response.message}")

        return if (response.success) response else throw HttpResponseException(response)
    }
}
