/*
 * Turns the platform's activity callbacks into the callback's calls, with foreground and
 * background taken from a count of started activities.
 */
package app.device

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Follows the app's activities: the app is in the foreground from its first started activity
 * until its last one stops.
 */
class LifecycleMonitor(private val callback: LifecycleCallback) : Application.ActivityLifecycleCallbacks {
    interface LifecycleCallback {
        fun onCreated(activity: Activity)
        fun onResumed(activity: Activity)
        fun onForeground()
        fun onBackground()
        fun onActivityStopped(activity: Activity)
    }

    private var startedActivities = 0

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = callback.onCreated(activity)

    override fun onActivityStarted(activity: Activity) {
        // Post-increment: only a start that finds the count at zero reports foreground. For
        // example, a second activity starting takes the count from 1 to 2 with no call.
        if (startedActivities++ == 0) callback.onForeground()
    }

    override fun onActivityResumed(activity: Activity) = callback.onResumed(activity)

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) {
        callback.onActivityStopped(activity)
        // The per-activity stop is reported first. The guard keeps a stop with no counted start
        // from making the count negative, and background fires only on the step from 1 to 0.
        if (startedActivities > 0 && --startedActivities == 0) callback.onBackground()
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit
}
