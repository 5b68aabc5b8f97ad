/*
 * Builds a new EventCache on each call from the application context and the storage limit and
 * maximum event age read from the current configuration.
 */
package fm.backtracks.analytics.android

import android.app.Application
import fm.backtracks.analytics.android.data.persistence.EventCache

class EventCacheFactory(
    private val analytics: BacktracksAnalytics,
    private val application: Application,
) : () -> EventCache {
    override fun invoke(): EventCache {
        return EventCache(
            application.applicationContext,
            analytics.configuration.maxEventStorage,
            analytics.configuration.eventAgeMax,
        )
    }
}
