/*
 * Checks Configuration in Robolectric's application: loading from an asset, the batch-threshold
 * and session-duration limits, copy, and base-URL trimming. Each limit is pushed one past its
 * maximum through every way a value can enter: constructor, copy and setter.
 */
package fm.backtracks.analytics.android

import fm.backtracks.analytics.android.Configuration.Companion.DEFAULT_SESSION_DURATION
import fm.backtracks.analytics.android.Configuration.Companion.MAX_BATCH_THRESHOLD
import fm.backtracks.analytics.android.Configuration.ConfigurationError
import fm.backtracks.analytics.android.log.LogWriter.LogLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class ConfigurationTest {
    /**
     * Only the argument under test changes; the other keeps the helper's default.
     */
    private fun config(threshold: Int = 10, session: Long = 60) =
        Configuration("opa", "app", "http://a/", eventBatchThreshold = threshold, sessionDurationMax = session)

    /** The file's keys that StartTest does not check, defaults for absent keys, and a missing file. */
    @Test
    fun createFromFileReadsTheRemainingKeys() {
        val c = Configuration.createFromFile(TestApp.app, "BTSDKConfig.json")
        assertEquals(LogLevel.Debug, c.logLevel)
        assertFalse(c.disableLocationCollection)
        assertEquals(0L, c.eventSubmissionDelay)
        assertFalse(c.disableAdIdCollection)
        assertEquals(Configuration.DEFAULT_MAX_EVENT_STORAGE, c.maxEventStorage)
        assertEquals(DEFAULT_SESSION_DURATION, c.getSessionDurationMax())
        // A missing asset surfaces as an IOException, not as a default configuration.
        assertThrows(IOException::class.java) { Configuration.createFromFile(TestApp.app, "missing.json") }
    }

    /** The batch threshold and session limits hold in the constructor, in copy and in the setters. */
    @Test
    fun limitsAreEnforcedEverywhere() {
        // Each maximum itself is accepted; the calls below show that one above it throws.
        val c = config(MAX_BATCH_THRESHOLD, DEFAULT_SESSION_DURATION)
        assertThrows(ConfigurationError::class.java) { config(threshold = MAX_BATCH_THRESHOLD + 1) }
        assertThrows(ConfigurationError::class.java) { config(session = DEFAULT_SESSION_DURATION + 1) }
        assertThrows(ConfigurationError::class.java) { c.copy(eventBatchThreshold = MAX_BATCH_THRESHOLD + 1) }
        assertThrows(ConfigurationError::class.java) { c.copy(sessionDurationMax = DEFAULT_SESSION_DURATION + 1) }
        // In-range setter values are accepted. A rejected setter call keeps the earlier value, as
        // the final asserts show when 5 and 7 survive.
        c.setEventBatchThreshold(5)
        c.setSessionDurationMax(7)
        assertThrows(ConfigurationError::class.java) { c.setEventBatchThreshold(MAX_BATCH_THRESHOLD + 1) }
        assertThrows(ConfigurationError::class.java) { c.setSessionDurationMax(DEFAULT_SESSION_DURATION + 1) }
        assertEquals(5, c.getEventBatchThreshold())
        assertEquals(7L, c.getSessionDurationMax())
    }

    /** copy keeps what it is not given, overrides what it is, and gets its own request headers. */
    @Test
    fun copyKeepsOverridesAndCopiesHeaders() {
        val headers = mutableMapOf("X-A" to "1")
        val c = Configuration("opa", "app", "http://a", true, LogLevel.Info, eventBatchThreshold = 9,
            sessionDurationMax = 99, userAgent = "UA", requestHeaders = headers)
        // Only the two named fields change; the list compares every other field with c's values.
        val d = c.copy(opaIdentifier = "other", eventSubmissionDelay = 3)
        assertEquals(listOf("other", "app", "http://a", true, LogLevel.Info, 9, 99L, "UA", 3L),
            listOf(d.opaIdentifier, d.appIdentifier, d.getBaseUrl(), d.debugEnabled, d.logLevel,
                d.getEventBatchThreshold(), d.getSessionDurationMax(), d.getUserAgent(), d.eventSubmissionDelay))
        // copy leaves its source untouched.
        assertEquals("opa", c.opaIdentifier)
        // d holds its own map, so adding X-B to the caller's map afterwards leaves d's headers at
        // X-A only.
        assertNotSame(headers, d.requestHeaders)
        headers["X-B"] = "2"
        assertEquals(mapOf("X-A" to "1"), d.requestHeaders)
    }

    /** Exactly one trailing slash is removed, in the constructor and the setter; null stays null. */
    @Test
    fun baseUrlLosesOneTrailingSlash() {
        val c = Configuration("opa", "app", "http://a//")
        assertEquals("http://a/", c.getBaseUrl())
        c.setBaseUrl("http://b/")
        // The setter trims the same way.
        assertEquals("http://b", c.getBaseUrl())
        c.setBaseUrl("http://c")
        assertEquals("http://c", c.getBaseUrl())
        c.setBaseUrl(null)
        assertNull(c.getBaseUrl())
        // With no base URL argument the value stays null.
        assertNull(Configuration("opa", "app").getBaseUrl())
    }
}
