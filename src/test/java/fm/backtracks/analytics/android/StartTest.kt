/*
 * Checks that starting the app through TestApp builds the SDK instance from the test config file,
 * with its identifiers, base URL, batch threshold of 2, user agent and debug flag all read from
 * it.
 */
package fm.backtracks.analytics.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun initProviderBuildsTheInstanceFromTheAppsConfigFile() {
        val analytics = TestApp.start()
        with(analytics.configuration) {
            assertEquals("TestOpa", opaIdentifier)
            assertEquals("fm.backtracks.analytics.android", appIdentifier)
            assertEquals("http://localhost", getBaseUrl())
            assertEquals(2, getEventBatchThreshold())
            assertEquals("TestAgent/1.0", getUserAgent())
            assertTrue(debugEnabled)
        }
    }
}
