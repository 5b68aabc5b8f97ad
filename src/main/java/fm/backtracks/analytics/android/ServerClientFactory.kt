/*
 * Builds a ServerClient from the configured user agent, falling back to the SDK default when none
 * is set, plus the configured request headers and retry limit.
 */
package fm.backtracks.analytics.android

import app.network.json.ServerClient

class ServerClientFactory(private val analytics: BacktracksAnalytics) : () -> ServerClient {
    override fun invoke(): ServerClient {
        val userAgent = analytics.configuration.getUserAgent() ?: analytics.defaultUserAgent
        return ServerClient(
            userAgent,
            analytics.configuration.requestHeaders,
            analytics.configuration.maxEventSubmissionRetries,
        )
    }
}
