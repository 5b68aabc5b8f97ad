/*
 * Suspending callable that calls flushMemoryCache on the event cache of the injected analytics
 * instance.
 */
package app.network

import fm.backtracks.analytics.android.BacktracksAnalytics

class FlushEventCacheCoroutine (
        private val analytics: BacktracksAnalytics
) {

    @Throws(RuntimeException::class)
    suspend operator fun invoke() {
        this.analytics.eventCache.flushMemoryCache()
    }
}
