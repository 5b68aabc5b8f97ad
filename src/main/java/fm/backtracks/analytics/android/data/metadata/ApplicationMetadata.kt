package fm.backtracks.analytics.android.data.metadata

import android.content.Context
import android.content.pm.PackageManager
import androidx.annotation.IntRange
import androidx.annotation.Keep
import fm.backtracks.analytics.android.data.MapConvertible
import fm.backtracks.analytics.android.data.MetaData

/**
 * Data class holding application related meta information.
 *
 * @property name app name
 * @property version app version
 * @property networkState 1 when connected to a network, else 0
 */
data class ApplicationMetadata(
    val name: String,
    val version: String,
    @IntRange(from = 0, to = 1) var networkState: Int
): MapConvertible, MetaData {

    @Keep
    internal companion object {

        /**
         * Create application metadata.
         *
         * @param context Android context
         * @param internetAvailable true when device is connected to internet, else false
         */
        fun create(context: Context, internetAvailable: Boolean): ApplicationMetadata {
            val info = context.applicationInfo
            // A non-zero labelRes is resolved through the app resources, so the current locale
            // applies; otherwise loadLabel falls back to the plain label or package name.
            val appName = if (info.labelRes != 0) context.getString(info.labelRes) else info.loadLabel(context.packageManager).toString()
            // Querying our own package, which is installed while this code runs. versionName may
            // be empty when the manifest sets none.
            val version = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES).versionName ?: ""

            // The boolean is stored as 1 or 0 to fit the 0..1 range declared on networkState.
            return ApplicationMetadata(appName, version, if (internetAvailable) 1 else 0)
        }
    }
}
