/*
 * Exercises EventCache on the SDK's own database, reached through TestApp. The tests cover writing
 * events, reading them back as upload batches, deleting uploaded ones, recovering from a failed
 * disk write, and trimming by age and count. The helper below builds events that differ in just
 * the field that decides their batch or their fate, and each test body runs inside runBlocking.
 */
package fm.backtracks.analytics.android.data.persistence

import android.database.sqlite.SQLiteException
import fm.backtracks.analytics.android.TestApp
import fm.backtracks.analytics.android.data.Event
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class EventCacheTest {
    /**
     * age is in seconds before now; the URL follows the tracker id and the header value repeats
     * the event id, so each row read back can be matched to its event.
     */
    private fun event(id: String, tracker: String = "a", opa: String = "O", gzip: Boolean = true, age: Long = 0, uploaded: Boolean = false) =
        Event(id, opa, """{"id":"$id"}""", uploaded, tracker, "http://h/$tracker", mapOf("H" to id), gzip, false,
            Date(System.currentTimeMillis() - age * 1000))

    /**
     * Ids of all events the cache would hand out as batches now.
     */
    private fun EventCache.ids() = getEventsInBatch().flatten().map { it.id }.toSet()

    /** Cached events come back from disk grouped by tracker, opaId and gzip flag; deleted ones leave disk and memory. */
    @Test
    fun batchesAndDeleteUploadedEvents() = runBlocking {
        val cache = TestApp.start().eventCache
        cache.cacheEvents(listOf(event("1"), event("2"), event("3", opa = "P"), event("4", gzip = false),
            event("5", tracker = "b"), event("6", uploaded = true)))
        // The count includes the uploaded event "6", though no batch returns it.
        assertEquals(6L, cache.getEventCount())
        val batches = cache.getEventsInBatch()
        // 1 and 2 share tracker, opaId and gzip flag and form one batch; 3, 4 and 5 each differ in
        // one of those; 6 is left out as uploaded.
        assertEquals(setOf(setOf("1", "2"), setOf("3"), setOf("4"), setOf("5")), batches.map { b -> b.map { it.id }.toSet() }.toSet())
        val pair = batches.single { it.size == 2 }
        pair.forEach {
            assertEquals(mapOf("H" to it.id), it.requestHeaders)
            assertEquals("http://h/a", it.uploadUrl)
            assertEquals("""{"id":"${it.id}"}""", it.json)
            // Read back from disk, each event is flagged stored and keeps its gzip flag.
            assertTrue(it.stored && it.gZipEnabled)
        }
        cache.deleteUploadedEvents(pair)
        // Six minus the deleted pair leaves four, the uploaded "6" still among them.
        assertEquals(4L, cache.getEventCount())
        assertEquals(setOf("3", "4", "5"), cache.ids())
        // The memory copy shrinks with the disk and holds the same four.
        assertEquals(4, cache.getEventsCountInMemory())
    }

    /** Events the disk write missed stay in memory; flushMemoryCache writes those and only those. */
    @Test
    fun flushMemoryCacheStoresWhatTheDiskMissed() = runBlocking {
        val cache = TestApp.start().eventCache
        cache.cacheEvents(listOf(event("1")))
        // Replacing the database file with a directory makes the next disk write fail.
        val file = TestApp.app.getDatabasePath("BTracksInternalDB")
        assertTrue(file.delete() && file.mkdir())
        // The failed write throws to the caller, yet events 2 and 3 stay in memory.
        assertThrows(SQLiteException::class.java) { cache.cacheEvents(listOf(event("2"), event("3"))) }
        // Event 1 went with the deleted file, so after the flush recreates the database only 2 and
        // 3 come back.
        assertTrue(file.delete())
        cache.flushMemoryCache()
        assertEquals(setOf("2", "3"), cache.ids())
    }

    /** cleanCache drops uploaded events and those older than eventMaxAge seconds, then the oldest beyond maxEventStorage. */
    @Test
    fun cleanCacheByAgeThenCount() = runBlocking {
        val cache = TestApp.start().eventCache
        // One hour: "old" at two hours is past it, while n1 to n4 at five minutes or less are
        // inside.
        cache.eventMaxAge = 3600
        cache.cacheEvents(listOf(event("old", age = 7200), event("up", uploaded = true), event("n1", age = 300),
            event("n2", age = 200), event("n3", age = 100), event("n4")))
        cache.cleanCache()
        // Six minus "old" and the uploaded "up" leaves four.
        assertEquals(4L, cache.getEventCount())
        assertEquals(setOf("n1", "n2", "n3", "n4"), cache.ids())
        cache.maxEventStorage = 2
        cache.cleanCache()
        // With room for two, the oldest two, n1 at 300 s and n2 at 200 s, are dropped.
        assertEquals(setOf("n3", "n4"), cache.ids())
    }
}
