package app.network.json

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.util.zip.GZIPOutputStream

/**
 * App-wide entry HttpConnector for sending network requests
 * @param maxRetries maximum number of attempts for a request if it fails
 */
class HttpConnector(private val maxRetries: Int) {

    /**
     * Execute a Http request
     * @param request the HTTP request ({@link HttpRequest})
     * @param attempt the attempt index for this request, starting with 0
     * @param lastResponse the last response for this request attempt
     * @return a {@link HttpStatus} object, which encapsulates the result
     *
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    @Throws(IllegalArgumentException::class, IllegalStateException::class, IOException::class)
    fun execute(request: HttpRequest, attempt: Int, lastResponse: HttpStatus?): HttpStatus {

        // attempt starts at 0, so maxRetries is the total number of attempts; with maxRetries 3,
        // attempts 0, 1 and 2 run. A maxRetries below 1 fails on the first call, since no response
        // exists yet.
        if (attempt >= this.maxRetries) {
            if (lastResponse != null) {
                return lastResponse
            } else {
                throw IllegalArgumentException("Max retrial needs to be at least 1")
            }
        }

        val connection: HttpURLConnection = when {
            request.proxy != null -> request.url.openConnection(request.proxy) as HttpURLConnection
            else -> request.url.openConnection() as HttpURLConnection
        }

        connection.apply {
            connectTimeout = request.connectTimeout
            readTimeout = request.readTimeout
            requestMethod = request.method
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", request.userAgent)

            // Custom headers are set after Accept and User-Agent, so a header with the same name
            // replaces those values.
            request.headers.forEach { (key, value) ->
                setRequestProperty(key, value)
            }

            if (request.body != null) {
                // HttpURLConnection turns a GET into a POST once doOutput is set, so a body is
                // refused for GET and DELETE.
                if (request.method == HttpMethod.GET.value || request.method == HttpMethod.DELETE.value) {
                    throw IllegalStateException("Trying to send a GET request with a request body, which would result in sending a POST.")
                }

                doOutput = true
                setRequestProperty("Content-Type", "application/json")

                // The gzip stream must be closed before the response is read so its trailer is
                // written; the use block below does this.
                val stream = if (request.gzipEnabled) {
                    setRequestProperty("Content-Encoding", "gzip")
                    GZIPOutputStream(outputStream)
                } else {
                    outputStream
                }

                BufferedWriter(OutputStreamWriter(stream, "UTF-8")).use {
                    it.write(request.body)
                }
            } else {
                connect()
            }
        }

        // errorStream is non-null only once a failed status has been read, so the status is read
        // first; errorStream is then tried first and the body of an error response is captured.
        val responseCode = connection.responseCode
        val responseBody = when (val stream = connection.errorStream ?: connection.inputStream) {
            null -> null
            else -> stream.use { BufferedReader(InputStreamReader(it)).readText() }
        }

        val response = HttpStatus(responseCode, responseBody)
        // Server errors (5xx) are retried; a client error would only be refused again
        return if (response.code !in 500..599)
            response
        else
            execute(request, attempt + 1, response)
    }
}
