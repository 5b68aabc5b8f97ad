/*
 * Bootstraps the analytics SDK from a content provider's onCreate. It reads a configuration file
 * bundled with the app, falls back to a default configuration built from the package name when
 * reading fails, and installs the result as the BacktracksAnalytics instance. The provider's data
 * methods serve no data.
 */
package fm.backtracks.analytics.android.provider

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import fm.backtracks.analytics.android.BacktracksAnalytics
import fm.backtracks.analytics.android.Configuration
import fm.backtracks.analytics.android.log.Logger

@SuppressWarnings("kotlin:S6508", "kotlin:S1192")
internal class InitProvider: ContentProvider() {
    /**
     * Every data operation on this provider throws, so it only acts as an initialisation hook.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        throw NotImplementedError()
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        throw NotImplementedError()
    }

    override fun onCreate(): Boolean {
        // When the context is not an Application, this returns false and sets no analytics
        // instance.
        val context = context as? Application ?: return false
        @SuppressWarnings("kotlin:S117")
        val BTS_CONFIG = "BTSDKConfig.json"
        val packageName = context.packageName

        // Fallback configuration, used when the configuration file cannot be read
        var config = Configuration(Configuration.DEFAULT_OPA_ID, packageName, null, false)
        // Any Throwable, errors included, is caught and logged, so an unreadable file leaves the
        // fallback config in place and startup goes on.
        try {
            config = Configuration.createFromFile(context, BTS_CONFIG)
        } catch (e: Throwable) {
            Logger.getInstance().error(
                "Failed to read configuration from file",
                e
            )
        }

        // This runs whether or not the file was read, so an instance exists whenever onCreate
        // returns true.
        BacktracksAnalytics.setInstance(
            BacktracksAnalytics(
                context,
                config
            )
        )
        Logger.getInstance().debug("Initialised SDK")
        return true
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        throw NotImplementedError()
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        throw NotImplementedError()
    }

    override fun getType(uri: Uri): String? {
        throw NotImplementedError()
    }
}
