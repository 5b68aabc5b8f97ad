package fm.backtracks.analytics.android.data

import java.util.UUID

internal class Session(
    val sessionDurationMillis: Long = DEFAULT_SESSION_TIMEOUT_MILLIS
) {

    var sessionId: String? = null
        private set

    var sessionStart: Long? = null

    /**
     * Starts a new session when none is running or the running one is older than the session duration.
     *
     * @return true when a new session was started, else false
     */
    @Synchronized
    fun start(): Boolean {
        // A session expires only while sessionStart is set; clearing sessionStart keeps the
        // current id alive until finish().
        if (sessionId == null || (sessionStart != null && System.currentTimeMillis() - sessionStart!! > sessionDurationMillis)) {
            sessionId = UUID.randomUUID().toString()
            sessionStart = System.currentTimeMillis()
            return true
        }

        return false
    }

    @Synchronized
    fun finish() {
        // Clearing both fields makes the next start() or getId() create a fresh id.
        if (sessionId != null) {
            sessionStart = null
            sessionId = null
        }
    }

    @Synchronized
    fun getId(): String? {
        // Reading the id may rotate it, so two calls can return different ids across the expiry
        // boundary.
        start()

        return sessionId
    }

    companion object {
        internal const val DEFAULT_SESSION_TIMEOUT_MILLIS = 24 * 60 * 60 * 1000L
    }
}
