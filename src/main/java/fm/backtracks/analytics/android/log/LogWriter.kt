package fm.backtracks.analytics.android.log

import android.util.Log

/**
 * Writes one log line; the levels are ordered from the most to the least verbose, and the
 * configuration's "logLevel" is read as their ordinal.
 */
interface LogWriter {
    /**
     * priority is the android.util.Log constant handed to Log.println. Logger compares levels by
     * declaration order, so the order must not change.
     */
    enum class LogLevel(val priority: Int) {
        Verbose(Log.VERBOSE),
        Debug(Log.DEBUG),
        Info(Log.INFO),
        Warning(Log.WARN),
        Error(Log.ERROR)
    }

    fun write(level: LogLevel, message: String, throwable: Throwable?)
}
