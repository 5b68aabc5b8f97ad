/*
 * Checks that trackEvent creates one event for each tracker that collects data, with that
 * tracker's settings and its own view of the payload. Creating a binding already caches one event
 * per accepting tracker, so the test waits for two, tracks a custom event and then waits for four.
 * Tracker a has no property filter and gets the full payload. Tracker b's include map keeps only
 * the name and the media title.
 */
package fm.backtracks.analytics.android

import android.media.MediaPlayer
import fm.backtracks.analytics.android.data.metadata.media.MediaData
import fm.backtracks.analytics.android.tracker.Tracker
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackEventTest {
    /**
     * Each accepting tracker gets its own event: filtered JSON payload with the custom properties
     * beside it (the payload's fields win), opaId, upload URL, headers, gzip flag.
     */
    @Test
    fun trackEventCachesOneEventPerAcceptingTracker() {
        val analytics = TestApp.start()
        analytics.addTracker(TestApp.tracker("a"))
        analytics.addTracker(Tracker("b", "/other", "OtherOpa", enableGZip = false, requestHeaders = mapOf(),
            includedPropertyKeyMap = mapOf("name" to true, "media" to mapOf("title" to true))))
        // With data collection off, this tracker gets no events, which is why the counts below are
        // 2 and 4 rather than 3 and 6.
        analytics.addTracker(TestApp.tracker("off").apply { dataCollectionEnabled = false })
        val binding = analytics.createBinding(MediaPlayer(), false, null)
        binding.mediaData = MediaData("Ann", "Orig", null, null, null, null, null, null, null, listOf("t"), 60, "s.mp3", null, null)
        binding.additionalData = mapOf("k" to "v")
        TestApp.waitUntil { analytics.eventCache.getEventCount() == 2L }
        // The null-valued "gone" entry is expected to be dropped, "chapter" lands at the top
        // level, and the nested media map overrides only the title.
        analytics.trackEvent("custom", binding, mapOf("media" to mapOf("title" to "Over"), "chapter" to 3, "name" to "x", "gone" to null))
        TestApp.waitUntil { analytics.eventCache.getEventCount() == 4L }

        val events = analytics.eventCache.getEventsInBatch().flatten().groupBy { it.trackerId }
        assertEquals(setOf("a", "b"), events.keys)
        events.getValue("a").forEach {
            assertEquals("TestOpa", it.opaId)
            // The upload URL is the configuration's base URL joined with the tracker's path; b's
            // path with a leading slash gives the same single-slash form.
            assertEquals("http://localhost/events", it.uploadUrl)
            assertEquals(mapOf("X-Tracker" to "a"), it.requestHeaders)
            assertTrue(it.gZipEnabled)
        }
        events.getValue("b").forEach {
            assertEquals("OtherOpa", it.opaId)
            assertEquals("http://localhost/other", it.uploadUrl)
            assertFalse(it.gZipEnabled)
        }
        val a = events.getValue("a").map { JSONObject(it.json) }.associateBy { it.getString("name") }
        val custom = a.getValue("custom")
        assertEquals(setOf("name", "media", "player", "application", "device", "user", "customAnalyticsData", "time", "chapter"),
            custom.keys().asSequence().toSet())
        assertEquals(3, custom.getInt("chapter"))
        assertEquals("v", custom.getJSONObject("customAnalyticsData").getString("k"))
        assertEquals("Over", custom.getJSONObject("media").getString("title"))
        // The author still comes from the binding's media data, so the override was merged into
        // media rather than replacing it.
        assertEquals("Ann", custom.getJSONObject("media").getString("author"))
        assertTrue(custom.getJSONObject("player").has("currentTime"))
        assertTrue(custom.getString("time").matches(Regex("""\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d\.\d{3}Z""")))
        val b = events.getValue("b").map { JSONObject(it.json) }.associateBy { it.getString("name") }
        assertEquals(setOf("player.created", "custom"), b.keys)
        assertEquals("""{"name":"custom","media":{"title":"Over"}}""", b.getValue("custom").toString())
    }
}
