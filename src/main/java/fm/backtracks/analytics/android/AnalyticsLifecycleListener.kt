/*
 * Reacts to app foreground and background transitions for BacktracksAnalytics; the activity-level
 * callbacks do nothing. Going to the foreground may start location updates. Going to the
 * background stops them, then flushes cached events, ends the session and schedules upload work,
 * in that order.
 */
package fm.backtracks.analytics.android

import android.app.Activity
import app.device.LifecycleMonitor

class AnalyticsLifecycleListener(private val analytics: BacktracksAnalytics) :
    LifecycleMonitor.LifecycleCallback {
    override fun onCreated(activity: Activity) {
        // Do nothing
    }

    override fun onResumed(activity: Activity) {
        // Do nothing
    }

    override fun onForeground() {
        // Runs only when auto location tracking is enabled and location collection is not disabled
        // in the configuration.
        if (!(!analytics.autoLocationTrackingEnabled || analytics.configuration.disableLocationCollection)) {
            analytics.playLocator
                .requestLocationUpdates()
        }
    }

    override fun onBackground() {
        with(analytics.playLocator) {
            if (isRequesting) {
                stopLocationUpdates()
                if (highAccuracy) {
                    timeOutHandler.removeCallbacks(timeOutRunnable)
                }
            }
        }
        analytics.flushCache()
        analytics.endSession()
        analytics.scheduleUploadWork()
    }

    override fun onActivityStopped(activity: Activity) {
        // Do nothing
    }
}
