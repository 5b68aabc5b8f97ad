/*
 * Holds one outgoing request; headers default to empty, proxy to none, gzip to off, and both
 * timeouts to 30,000 milliseconds.
 */
package app.network.json

import java.net.Proxy
import java.net.URL

class HttpRequest(
        val url: URL,
        val method: String,
        val body: String?,
        val userAgent: String,
        val headers: Map<String, String> = mapOf(),
        val proxy: Proxy? = null,
        val gzipEnabled: Boolean = false,
        val connectTimeout: Int = 30_000,
        val readTimeout: Int = 30_000
) {
}
