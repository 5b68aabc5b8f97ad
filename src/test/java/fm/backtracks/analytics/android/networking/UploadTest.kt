/*
 * Drives event upload end to end. Events are tracked and cached through the SDK, the upload work
 * is scheduled on WorkManager, and the batches reaching a local CollectionServer are checked. Work
 * is found by the EventUploader tag and waited on with TestApp.waitUntil, as the worker and the
 * server run on other threads. CollectionServer records accepted batches and refuses bodies over
 * setMaxBodyBytes, which lets a test force a failed upload. The raw HttpServer helper serves what
 * it cannot script: a status per request, or a request held open. The last test calls ServerClient
 * directly and counts requests through a ProxySelector.
 */
package fm.backtracks.analytics.android.networking

import android.media.MediaPlayer
import androidx.work.WorkInfo.State
import androidx.work.WorkManager
import app.network.json.HttpResponseException
import app.network.json.ServerClient
import fm.backtracks.analytics.android.BacktracksAnalytics
import fm.backtracks.analytics.android.TestApp
import fm.backtracks.analytics.android.data.Event
import com.sun.net.httpserver.HttpServer
import fm.backtracks.stub.CollectionServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    /**
     * Blocks on the future for the work infos under the uploader class name, the tag these tests
     * expect the upload work to carry.
     */
    private fun works() = WorkManager.getInstance(TestApp.app).getWorkInfosByTag(EventUploader::class.java.name).get()

    /** An HTTP server on this machine that answers the n-th request (from 1) with answer(n) and a body of "{}". */
    private fun server(answer: (Int) -> Int): HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // Atomic because requests may be handled on several pool threads at once.
        val count = AtomicInteger()
        createContext("/") { ex ->
            ex.requestBody.readBytes()
            // answer runs before the status goes out, so a handler that blocks in it keeps the
            // client waiting; 2 is the length of the "{}" body.
            ex.sendResponseHeaders(answer(count.incrementAndGet()), 2)
            ex.responseBody.use { it.write("{}".toByteArray()) }
        }
        // A cached pool lets another request be served while one is held inside answer.
        executor = Executors.newCachedThreadPool()
        start()
    }
    /**
     * Port 0 at creation lets the system pick a free port, read back here.
     */
    private val HttpServer.url get() = "http://127.0.0.1:${address.port}"

    /**
     * Two trackers, one plain and one gzipped, each cache their own copy of every event tracked
     * through one binding.
     */
    private fun track(server: CollectionServer, vararg names: String): BacktracksAnalytics {
        val analytics = TestApp.start()
        analytics.configuration.setBaseUrl(server.baseUrl())
        analytics.addTracker(TestApp.tracker("plain", "plain", gzip = false))
        analytics.addTracker(TestApp.tracker("main"))
        val binding = analytics.createBinding(MediaPlayer(), false, null)
        names.forEach { analytics.trackEvent(it, binding, null) }
        // Creating the binding caches "player.created", so the count is 2 plus 2 per name: 6 for
        // "e1" and "e2".
        TestApp.waitUntil { analytics.eventCache.getEventCount() == 2L + 2 * names.size }
        return analytics
    }

    /** The scheduled worker sends each tracker's events in batches of at most eventThreshold, deletes them, succeeds. */
    @Test
    fun scheduledUploadSendsBatchesAndEmptiesTheCache() = CollectionServer().start().use { server ->
        val analytics = track(server, "e1", "e2")
        analytics.scheduleUploadWork()
        TestApp.waitUntil { works().single().state == State.SUCCEEDED }
        assertEquals(0L, analytics.eventCache.getEventCount())
        // The main tracker uploads to "/events" and the plain one to "/plain".
        val byPath = server.batches().groupBy { it.path }
        assertEquals(setOf("/events", "/plain"), byPath.keys)
        byPath.forEach { (path, batches) ->
            assertEquals(listOf(1, 2), batches.map { it.events.size }.sorted())
            assertEquals(setOf("player.created", "e1", "e2"), batches.flatMap { b -> b.events.map { it.getString("name") } }.toSet())
            batches.forEach {
                // key carries the tracker's opaId, here the test configuration's.
                assertEquals("TestOpa", it.key)
                assertEquals("TestAgent/1.0", it.headers["user-agent"])
                assertEquals(if (path == "/events") "main" else "plain", it.headers["x-tracker"])
                assertEquals(if (path == "/events") "gzip" else null, it.headers["content-encoding"])
            }
        }
    }

    /** A refused upload keeps the events and the work is retried; if the cache is empty after a failed batch, it fails. */
    @Test
    fun refusedUploadKeepsEventsAndRetries() = CollectionServer().start().use { server ->
        server.setMaxBodyBytes(10)
        // A 10-byte limit refuses every batch, so both creation events stay cached.
        val analytics = track(server)
        analytics.scheduleUploadWork()
        // ENQUEUED after one attempt means the worker asked for a retry instead of failing.
        TestApp.waitUntil { works().single().let { it.state == State.ENQUEUED && it.runAttemptCount == 1 } }
        assertEquals(2L, analytics.eventCache.getEventCount())
        assertTrue(server.batches().isEmpty())
        // With a storage limit of 0 the cache is emptied, so the next failed batch leaves nothing
        // to retry and the work ends FAILED.
        analytics.eventCache.maxEventStorage = 0
        analytics.scheduleUploadWork()
        TestApp.waitUntil { works().any { it.state == State.FAILED } }
        assertEquals(0L, analytics.eventCache.getEventCount())
        assertTrue(server.batches().isEmpty())
    }

    /** A batch accepted after a refused one is deleted and sent once; the refused one stays for the next run. */
    @Test
    fun acceptedBatchIsDeletedAfterARefusedOne() = CollectionServer().start().use { server ->
        server.setMaxBodyBytes(500) // the plain batch is about 600 bytes, the gzipped one about 400
        val analytics = track(server)
        analytics.scheduleUploadWork()
        TestApp.waitUntil { works().single().let { it.state == State.ENQUEUED && it.runAttemptCount == 1 } }
        // Only the gzipped batch fits under 500 bytes and is recorded.
        assertEquals(listOf("/events"), server.batches().map { it.path })
        // The plain tracker's event stays cached for the next run.
        assertEquals(listOf("plain"), analytics.eventCache.getEventsInBatch().flatten().map { it.trackerId })
        server.setMaxBodyBytes(Int.MAX_VALUE)
        analytics.scheduleUploadWork()
        TestApp.waitUntil { analytics.eventCache.getEventCount() == 0L }
        // The main batch from the first run is not sent again: two batches in all, in arrival
        // order.
        assertEquals(listOf("/events", "/plain"), server.awaitBatches(2, 5000).map { it.path })
    }

    /** Events cached before a base URL was set stay cached; a later event with an upload URL is sent without them. */
    @Test
    fun eventsWithoutUploadUrlDoNotHoldBackLaterOnes() = CollectionServer().start().use { server ->
        val analytics = TestApp.start()
        // Without a base URL the tracker's creation event is cached with a null upload URL.
        analytics.configuration.setBaseUrl(null)
        analytics.addTracker(TestApp.tracker())
        val binding = analytics.createBinding(MediaPlayer(), false, null)
        TestApp.waitUntil { analytics.eventCache.getEventCount() == 1L }
        analytics.configuration.setBaseUrl(server.baseUrl())
        analytics.trackEvent("late", binding, null)
        TestApp.waitUntil { analytics.eventCache.getEventCount() == 2L }
        analytics.scheduleUploadWork()
        // An event is still cached after the run, so the work is re-enqueued.
        TestApp.waitUntil { works().single().let { it.state == State.ENQUEUED && it.runAttemptCount == 1 } }
        assertEquals(listOf("late"), server.batches().single().events.map { it.getString("name") })
        // The earlier event keeps its null URL and stays behind.
        assertEquals(listOf(null), analytics.eventCache.getEventsInBatch().flatten().map { it.uploadUrl })
    }

    /** Work cancelled during an upload leaves the uploader free: the next scheduled run sends the events. */
    @Test
    fun uploadRunsAgainAfterACancelledOne() {
        val answered = CountDownLatch(1)
        val release = CountDownLatch(1)
        // answered signals that the first request arrived; release holds its response, so the
        // cancel lands mid-upload.
        val server = server { n -> if (n == 1) { answered.countDown(); release.await() }; 200 }
        try {
            val analytics = TestApp.start()
            analytics.configuration.setBaseUrl(server.url)
            analytics.addTracker(TestApp.tracker())
            analytics.createBinding(MediaPlayer(), false, null)
            TestApp.waitUntil { analytics.eventCache.getEventCount() == 1L }
            analytics.scheduleUploadWork()
            // The upload is now in flight, blocked in the server handler.
            TestApp.waitUntil { answered.count == 0L }
            WorkManager.getInstance(TestApp.app).cancelAllWorkByTag(EventUploader::class.java.name)
            TestApp.waitUntil { works().single().state == State.CANCELLED }
            // Letting the held response out lets the cancelled upload finish and clear the SDK's
            // running flag.
            release.countDown()
            // The new work is scheduled only after isUploadRunning turns false, the state a
            // cancelled run must reach.
            TestApp.waitUntil { !analytics.isUploadRunning.get() }
            analytics.scheduleUploadWork()
            // any, since the cancelled entry stays in the tag's work list beside the new one.
            TestApp.waitUntil { works().any { it.state == State.SUCCEEDED } }
            assertEquals(0L, analytics.eventCache.getEventCount())
        } finally {
            server.stop(0)
        }
    }

    /** sendBatch refuses empty and mixed batches; HttpConnector sends a client error once and retries a server error up to maxRetries times. */
    @Test
    fun sendBatchRulesRetriesAndErrors() = CollectionServer().start().use { server ->
        TestApp.start()
        val requests = AtomicInteger()
        // Saved so the finally block can restore the process-wide selector.
        val default = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            // The connection asks the default selector once per request it opens, so the counter
            // counts HTTP attempts.
            override fun select(uri: URI) = listOf(Proxy.NO_PROXY).also { requests.incrementAndGet() }
            override fun connectFailed(uri: URI, sa: SocketAddress, e: IOException) {}
        })
        try {
            val url = server.baseUrl() + "/e"
            // The defaults give a valid event; each override breaks one rule sendBatch checks.
            fun ev(json: String = "{}", opa: String = "O", u: String = url, gz: Boolean = true) =
                Event("i", opa, json, trackerId = "t", uploadUrl = u, requestHeaders = mapOf("X-C" to "e"), gZipEnabled = gz, stored = true)
            // Client-wide User-Agent and headers; 2 is the retry limit traced at the end.
            val client = ServerClient("UA", mapOf("X-C" to "c", "X-D" to "d"), 2)
            // Empty, mixed opaId, mixed upload URL and mixed gzip flag: each is refused before any
            // request, as the zero count confirms.
            listOf(listOf(), listOf(ev(), ev(opa = "P")), listOf(ev(), ev(u = "$url/2")), listOf(ev(), ev(gz = false))).forEach {
                assertThrows(IllegalArgumentException::class.java) { client.sendBatch(it) }
            }
            assertEquals(0, requests.get())
            // A body of "1" draws a client error, sent once and not retried.
            assertEquals("A HTTP error occurred.", assertThrows(HttpResponseException::class.java) { client.sendBatch(listOf(ev("1"))) }.message)
            assertEquals(1, requests.get())
            // A one-byte limit gives the "Payload is too large" error, again after a single
            // request.
            server.setMaxBodyBytes(1)
            val tooLarge = assertThrows(HttpResponseException::class.java) { client.sendBatch(listOf(ev())) }
            assertTrue(tooLarge.message!!.startsWith("Payload is too large"))
            assertEquals(2, requests.get())
            server.setMaxBodyBytes(Int.MAX_VALUE)
            // Both events go out in one request.
            assertEquals(200, client.sendBatch(listOf(ev(), ev("""{"n":1}"""))).code)
            assertEquals(3, requests.get())
            val batch = server.batches().single()
            assertEquals(listOf("{}", """{"n":1}"""), batch.events.map { it.toString() })
            // The event's X-C overrides the client's, the client's X-D is kept, and key carries
            // the opaId.
            assertEquals(listOf("O", "UA", "e", "d"), listOf(batch.key) + listOf("user-agent", "x-c", "x-d").map { batch.headers[it] })
            // Answers 503 to the first request and 200 after.
            val unavailable = server { n -> if (n == 1) 503 else 200 }
            try {
                assertEquals(200, client.sendBatch(listOf(ev(u = unavailable.url + "/e"))).code)
                // From 3 to 5: the 503 attempt and one successful retry, within the limit of 2.
                assertEquals(5, requests.get())
            } finally {
                unavailable.stop(0)
            }
        } finally {
            ProxySelector.setDefault(default)
        }
    }
}
