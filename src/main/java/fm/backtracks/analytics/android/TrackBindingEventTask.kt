/*
 * Tracks an event for a player binding in two steps: player data is read on the main dispatcher,
 * then the payload is built and tracked on the default dispatcher. The caller stays suspended
 * until both finish.
 */
package fm.backtracks.analytics.android

import fm.backtracks.analytics.android.tracker.binding.MediaPlayerBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun trackBindingEvent(
    analytics: BacktracksAnalytics,
    binding: MediaPlayerBinding,
    id: String,
    customProperties: Map<String, Any?>?,
) {
    val playerData = withContext(Dispatchers.Main) { binding.playerData }
    withContext(Dispatchers.Default) {
        analytics.trackEventInternal(
            analytics.buildPayload(
                id,
                binding.mediaData,
                playerData,
                binding.additionalData,
                customProperties,
            ),
            customProperties,
        )
    }
}
