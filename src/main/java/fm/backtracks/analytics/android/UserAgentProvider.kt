/*
 * Builds a user agent such as MyApp/1.0 (Linux; Android 12; SomeModel Build/release-keys) from app
 * data and Build fields.
 */
package fm.backtracks.analytics.android

import android.os.Build

class UserAgentProvider(private val analytics: BacktracksAnalytics) : () -> String {
    override fun invoke(): String {
        return analytics.applicationData.name + '/' + analytics.applicationData.version +
            " (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + " Build/" + Build.TAGS + ')'
    }
}
