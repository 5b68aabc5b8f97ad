package fm.backtracks.analytics.android.log;

import android.util.Log;

import org.jetbrains.annotations.Nullable;

/**
 * The SDK's shared logger: writes through android.util.Log at the level and debug flag that the
 * configuration gives. Debug lines need the debug flag; errors only the level.
 */
public final class Logger implements LogWriter {
    public static final Logger instance = new Logger();
    private static final String TAG = "BacktracksAnalytics";

    /**
     * Until configured, only errors are written.
     */
    private volatile LogLevel logLevel = LogLevel.Error;
    private volatile boolean debugEnabled = false;

    public static Logger getInstance() { return instance; }

    public void configure(LogLevel logLevel, boolean debugEnabled) {
        this.logLevel = logLevel;
        this.debugEnabled = debugEnabled;
    }

    public void debug(String message) { debug(message, null); }

    /**
     * The detail is a Throwable whose stack trace is logged, or any other value appended to the
     * message.
     */
    public void debug(String message, @Nullable Object detail) {
        // Needs both the debug flag and a level of Debug or Verbose; at Info, debug lines are
        // dropped even with the flag.
        if (!debugEnabled || logLevel.compareTo(LogLevel.Debug) > 0) return;
        if (detail instanceof Throwable) {
            write(LogLevel.Debug, message, (Throwable) detail);
        } else {
            write(LogLevel.Debug, detail == null ? message : message + ": " + detail, null);
        }
    }

    public void error(String message, @Nullable Throwable throwable) {
        // Error is the last level, so errors are written at every configured level.
        if (logLevel.compareTo(LogLevel.Error) <= 0) write(LogLevel.Error, message, throwable);
    }

    @Override
    public void write(LogLevel level, String message, @Nullable Throwable throwable) {
        // A stack trace goes on the following lines of the same log entry.
        Log.println(level.getPriority(), TAG, throwable == null ? message : message + '\n' + Log.getStackTraceString(throwable));
    }
}
