/*
 * Checks that the single shared Logger writes under one Android log tag only when its level and
 * debug flag allow. It also checks that BacktracksAnalytics applies its configuration to that same
 * instance. Output is captured through Robolectric's ShadowLog, and since the instance outlives
 * each test, every test leaves it at Error level with debug off.
 */
package fm.backtracks.analytics.android.log

import android.util.Log
import fm.backtracks.analytics.android.BacktracksAnalytics
import fm.backtracks.analytics.android.TestApp
import fm.backtracks.analytics.android.log.LogWriter.LogLevel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LoggerTest {
    private val log = Logger.getInstance()

    /**
     * Clearing first makes the result only what block wrote, as priority and message pairs.
     */
    private fun lines(block: () -> Unit): List<Pair<Int, String>> {
        ShadowLog.clear()
        block()
        return ShadowLog.getLogsForTag("BacktracksAnalytics").map { it.type to it.msg }
    }

    /**
     * Restores the state other tests expect from the shared logger.
     */
    @After
    fun reset() = log.configure(LogLevel.Error, false)

    /** Debug lines need the debug flag and a level up to Debug; errors need a level up to Error; details are appended. */
    @Test
    fun writesAtTheConfiguredLevel() {
        log.configure(LogLevel.Debug, true)
        val all = lines {
            log.debug("d")
            // A string detail follows the message after ": "; a Throwable instead adds a newline
            // and its stack trace, as all[2] shows.
            log.debug("d", "x")
            log.debug("d", IllegalStateException("boom"))
            log.error("e", null)
        }
        assertEquals(listOf(Log.DEBUG to "d", Log.DEBUG to "d: x"), all.take(2))
        assertTrue(all[2].second.startsWith("d\njava.lang.IllegalStateException: boom\n\tat "))
        assertEquals(Log.ERROR to "e", all[3])
        log.configure(LogLevel.Verbose, true)
        // Verbose lies below Debug, so the debug line still passes.
        assertEquals(listOf(Log.DEBUG to "d"), lines { log.debug("d") })
        log.configure(LogLevel.Info, true)
        // At Info, debug lines drop even with the flag on, while errors pass.
        assertEquals(listOf(Log.ERROR to "e"), lines { log.debug("d"); log.error("e", null) })
        log.configure(LogLevel.Debug, false)
        // With the flag off, debug lines drop even at Debug level.
        assertEquals(listOf(Log.ERROR to "e"), lines { log.debug("d"); log.error("e", null) })
    }

    /** The SDK sets the logger from its configuration when built and when the configuration changes. */
    @Test
    fun configurationDrivesTheLogger() {
        val analytics = TestApp.start()
        // The configuration TestApp starts with turns debug output on.
        assertEquals(listOf(Log.DEBUG to "d"), lines { log.debug("d") })
        // Assigning a new configuration reconfigures the logger at once.
        analytics.configuration = analytics.configuration.copy(debugEnabled = false)
        assertTrue(lines { log.debug("d") }.isEmpty())
        // Error level here means the debug line below can only come from the new instance applying
        // its own configuration.
        log.configure(LogLevel.Error, true)
        BacktracksAnalytics(TestApp.app, analytics.configuration.copy(debugEnabled = true))
        assertEquals(listOf(Log.DEBUG to "d"), lines { log.debug("d") })
    }
}
