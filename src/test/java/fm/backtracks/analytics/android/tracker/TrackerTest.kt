/*
 * Tests Tracker alone and as added to a started SDK. It covers how prepareEvent drops or filters
 * an event map, and how each tracker's opaId, upload URL, headers and gzip flag land on the events
 * it caches. Adding and removing treat a tracker with the same id but other settings as the same
 * tracker. The shared event map holds one key of each kind the filters treat differently: a plain
 * value, custom data, a nested map and the value the exclusion strategy reads.
 */
package fm.backtracks.analytics.android.tracker

import fm.backtracks.analytics.android.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackerTest {
    private val event = mapOf("name" to "media.play", "customAnalyticsData" to mapOf("k" to 1),
        "media" to mapOf("title" to "T", "duration" to 5), "player" to "P")

    /**
     * Id, path and headers stay fixed so only the filter settings vary between calls.
     */
    private fun tracker(included: Map<String, Any>? = null, excluded: Map<String, Any>? = null, custom: Boolean = true,
                        strategy: Tracker.EventExclusionStrategy? = null) =
        Tracker("t", "/e", includeCustomDataFromBinding = custom, requestHeaders = mapOf(),
            includedPropertyKeyMap = included, excludedPropertyKeyMap = excluded, eventExclusionStrategy = strategy)

    /** The app adds, finds and removes trackers; each one caches the event as it filtered it, with its own settings. */
    @Test
    fun trackersOnTheStartedSdkFilterAndCarryTheirSettings() {
        val analytics = TestApp.start()
        // Its included map keeps only "name", so its cached JSON is just the event name.
        val main = TestApp.tracker("main", "events", gzip = false, included = mapOf("name" to true))
        val other = Tracker("other", "/up", opaIdentifier = "OtherOpa", requestHeaders = mapOf("X-O" to "o"),
            includedPropertyKeyMap = null, excludedPropertyKeyMap = mapOf("device" to true))
        assertTrue(analytics.addTracker(main))
        // Same id with other settings is refused as a duplicate.
        assertFalse(analytics.addTracker(TestApp.tracker("main", "/events", included = null)))
        assertTrue(analytics.addTracker(other))
        assertSame(main, analytics.findTracker("main"))
        assertNull(analytics.findTracker("none"))
        // One tracked event yields one cached copy per tracker, told apart by trackerId.
        analytics.trackEventInternal(analytics.buildPayload("media.play", null, null, mapOf("c" to 1), null), null)
        val events = analytics.eventCache.getEventsInBatch().flatten().associateBy { it.trackerId }
        with(events.getValue("main")) {
            assertEquals("{\"name\":\"media.play\"}", json)
            // The path "events" is joined to the base URL with a slash, and gzip off carries over.
            assertEquals(listOf("TestOpa", "http://localhost/events", mapOf("X-Tracker" to "main"), false),
                listOf(opaId, uploadUrl, requestHeaders, gZipEnabled))
        }
        with(events.getValue("other")) {
            assertFalse(json.contains("\"device\""))
            assertTrue(json.contains("\"application\""))
            // Built without a gzip argument, the tracker defaults to gzip on.
            assertEquals(listOf("OtherOpa", "http://localhost/up", mapOf("X-O" to "o"), true),
                listOf(opaId, uploadUrl, requestHeaders, gZipEnabled))
        }
        // A different instance with the same id removes main; the second removal finds nothing.
        assertTrue(analytics.removeTracker(TestApp.tracker("main", included = null)))
        assertFalse(analytics.removeTracker(main))
        assertNull(analytics.findTracker("main"))
    }

    /** The collection switch, the exclusion strategy (given the name) and the custom-data switch, in that order. */
    @Test
    fun prepareEventDropsOrStripsEvents() {
        val seen = mutableListOf<String>()
        val strategy = object : Tracker.EventExclusionStrategy {
            override fun shouldExclude(eventName: String, data: Map<String, Any>) =
                seen.add(eventName).let { data["player"] == "P" }
        }
        val off = tracker(strategy = strategy).apply { dataCollectionEnabled = false }
        assertNull(off.prepareEvent(event))
        // With collection off the event is dropped before the strategy is ever asked.
        assertTrue(seen.isEmpty())
        assertNull(tracker(strategy = strategy).prepareEvent(event))
        assertEquals(listOf("media.play"), seen)
        // Without a player key the strategy keeps the event, which comes back unchanged.
        assertEquals(event - "player", tracker(strategy = strategy).prepareEvent(event - "player"))
        // With custom data off, only customAnalyticsData is removed.
        assertEquals(event - "customAnalyticsData", tracker(custom = false).prepareEvent(event))
        assertEquals(event, tracker().prepareEvent(event))
        assertEquals("/e", tracker().uploadPath)
        // A path without a leading slash gets one.
        assertEquals("/e", Tracker("t", "e", requestHeaders = mapOf(), includedPropertyKeyMap = null).uploadPath)
    }

    /** Included keys (Boolean and nested rules) win over excluded keys, which apply only without them. */
    @Test
    fun propertyKeyMapsFilterKeys() {
        val included = mapOf("name" to true, "player" to false, "media" to mapOf("title" to true), "absent" to true)
        val excluded = mapOf("name" to true, "player" to false, "media" to mapOf("duration" to true))
        // name stays as true, player goes as false, media keeps only title, "absent" adds nothing,
        // unlisted customAnalyticsData is dropped, and the excluded map is ignored.
        assertEquals(mapOf("name" to "media.play", "media" to mapOf("title" to "T")),
            tracker(included, excluded).prepareEvent(event))
        // A nested rule on player, a plain string, drops it.
        assertEquals(mapOf("name" to "media.play"), tracker(mapOf("name" to true, "player" to mapOf("x" to true))).prepareEvent(event))
        // Excluded alone: name goes as true, player stays as false, media loses duration, unlisted
        // keys stay.
        assertEquals(mapOf("customAnalyticsData" to mapOf("k" to 1), "media" to mapOf("title" to "T"), "player" to "P"),
            tracker(excluded = excluded).prepareEvent(event))
        // An empty included map still counts as set, so nothing is kept and excluded is not
        // consulted.
        assertEquals(emptyMap<String, Any>(), tracker(emptyMap(), excluded).prepareEvent(event))
        // An excluded nested rule on the plain string player removes nothing.
        assertEquals(event, tracker(excluded = mapOf("player" to mapOf("x" to true))).prepareEvent(event))
    }
}
