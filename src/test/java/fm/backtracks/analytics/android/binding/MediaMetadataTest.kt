/*
 * Checks how media metadata reaches bindings and events: file tags, ExoPlayer ID3 and ICY frames,
 * media2 item data and timed ID3 bytes, plus the MediaData merge rules. Binding tests start the
 * SDK with one tracker, drive a fake player, then read the media object of the matching cached
 * event. Callback results are collected so the test can wait for a given read before checking the
 * binding's merged mediaData.
 */
package fm.backtracks.analytics.android.binding

import android.media.MediaMetadataRetriever.*
import android.media.MediaPlayer
import androidx.media2.common.MediaItem
import androidx.media2.common.MediaMetadata
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.icy.IcyInfo
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame
import com.google.android.exoplayer2.metadata.id3.UrlLinkFrame
import fm.backtracks.analytics.android.BacktracksAnalytics
import fm.backtracks.analytics.android.TestApp
import fm.backtracks.analytics.android.data.metadata.media.*
import fm.backtracks.analytics.android.data.metadata.media.MediaEpisode.EpisodeType.*
import fm.backtracks.analytics.android.data.metadata.media.MediaStation.StationType.*
import fm.backtracks.analytics.android.tracker.binding.*
import fm.backtracks.analytics.android.tracker.binding.ExoPlayerDataCollector.Companion.readMetadata
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.nio.ByteBuffer
import java.util.Collections
import androidx.media2.player.MediaPlayer as MediaPlayer2

@RunWith(RobolectricTestRunner::class)
class MediaMetadataTest {
    private lateinit var a: BacktracksAnalytics

    private fun start() { a = TestApp.start(); a.addTracker(TestApp.tracker()) }
    /**
     * Waits until an event of this name is cached, then reads the latest one, so an earlier event
     * of the same name cannot satisfy a later check.
     */
    private fun media(name: String): JSONObject {
        TestApp.waitUntil { TestApp.cachedEvents(a).any { it.getString("name") == name } }
        return TestApp.cachedEvents(a).last { it.getString("name") == name }.getJSONObject("media")
    }
    /**
     * Records each MediaData passed to the metadata callback; the list is synchronized so the test
     * can poll it while callbacks append.
     */
    private fun collect(b: MediaPlayerBinding) = Collections.synchronizedList(mutableListOf<MediaData>()).also { l ->
        b.metaDataCallback = object : MediaPlayerBinding.MetadataCallback { override fun onMetaData(mediaData: MediaData) { l += mediaData } }
    }
    private fun t(id: String, v: String) = TextInformationFrame(id, null, v)
    /**
     * Builds a MediaData from the named fields, with null elsewhere and an empty tag list.
     */
    private fun md(au: String? = null, ti: String? = null, pu: String? = null, se: MediaSeries? = null, ep: MediaEpisode? = null,
                   st: MediaStation? = null, du: Long? = null, src: String? = null, ty: String? = null) =
        MediaData(au, ti, pu, null, null, se, null, ep, st, emptyList(), du, src, null, ty)

    /** ID3v2.3 tag with text frames (UTF-8). */
    private fun id3(vararg f: Pair<String, String>): ByteArray {
        // Each frame is its id, a 4-byte big-endian data size and two zero flag bytes, then the
        // data: an encoding byte followed by the value.
        var body = byteArrayOf()
        for ((id, v) in f) {
            val d = byteArrayOf(3) + v.toByteArray()
            body += id.toByteArray() + ByteBuffer.allocate(4).putInt(d.size).array() + byteArrayOf(0, 0) + d
        }
        val n = body.size
        // The header is the marker, two version bytes and a flag byte, then the body size in four
        // 7-bit groups, most significant first; a 200-byte body gives 0, 0, 1, 72.
        return "ID3".toByteArray() + byteArrayOf(3, 0, 0) + intArrayOf(21, 14, 7, 0).map { (n shr it and 127).toByte() } + body
    }

    /** File tags via MediaMetadataRetriever; createBinding(player, true, path) uses them and fills the duration when ready. */
    @Test
    fun fileMetadata() {
        val p = "/sdcard/ep.mp3"
        mapOf(METADATA_KEY_TITLE to "Ep", METADATA_KEY_ARTIST to "Art", METADATA_KEY_AUTHOR to "Pub", METADATA_KEY_ALBUM to "Show",
            METADATA_KEY_GENRE to "Talk", METADATA_KEY_DURATION to "n/a").forEach { ShadowMediaMetadataRetriever.addMetadata(p, it.key, it.value) }
        val m = MediaPlayerBinding.readMetaData(p)
        // The artist becomes the author, the author key the publisher, the album the series and
        // the genre the type; the unparsable duration is left null.
        assertEquals(md("Art", "Ep", "Pub", MediaSeries("Show"), src = p, ty = "Talk"), m)
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/t.mp3", METADATA_KEY_TITLE, "T")
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/t.mp3", METADATA_KEY_DURATION, "1834999")
        // The duration is read in milliseconds and cut to whole seconds: 1834999 gives 1834, not
        // 1835.
        assertEquals(md(ti = "T", src = "/sdcard/t.mp3", du = 1834), MediaPlayerBinding.readMetaData("/sdcard/t.mp3"))
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/bad"), IllegalArgumentException())
        // A retriever failure is expected to reach the caller rather than yield empty data.
        assertThrows(IllegalArgumentException::class.java) { MediaPlayerBinding.readMetaData("/bad") }

        start()
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(p), ShadowMediaPlayer.MediaInfo(20_000, 0))
        val mp = MediaPlayer()
        // Given true and a path, the binding holds the file read from above before the player is
        // even prepared.
        val b = a.createBinding(mp, true, p)
        assertEquals(m, b.mediaData)
        mp.setDataSource(p); mp.prepare()
        media("player.ready").run {
            assertEquals("Ep", getString("title")); assertEquals(20, getLong("duration"))
            assertEquals("Show", getJSONObject("series").getString("label"))
        }
        // Readiness fills the missing duration from the fake player's 20 000 ms, as 20 s.
        assertEquals(m.copy(duration = 20), b.mediaData)
    }

    /** ID3 text/URL frames and ICY info map onto MediaData, with the artist and duration fallbacks. */
    @Test
    fun id3AndIcyFrames() {
        // TIT2 gives the title and the episode title, TRCK the Serial episode number, TLEN 185000
        // ms gives 185 s, TRSN an Internet station and WPUB the publisher URL.
        val m = readMetadata(Metadata(t("TIT2", "Ep"), t("TALB", "Show"), t("TLEN", "185000"), t("TPE1", "Art"),
            t("TRCK", "7"), t("TRSN", "Radio"), UrlLinkFrame("WPUB", null, "https://pub")))
        assertEquals(MediaData("Art", "Ep", null, "https://pub", null, MediaSeries("Show"), null, MediaEpisode("Ep", 7, Serial),
            MediaStation("Radio", "", 0f, "", Internet, "", null), emptyList(), 185, null, null, null), m)
        // ICY info overrides the ID3 title and supplies the source; with no TPE1 the composer is
        // the author, and a TLEN of 0 leaves the duration null.
        val icy = readMetadata(Metadata(t("TIT2", "Old"), t("TCOM", "Comp"), t("TLEN", "0"), t("TRCK", "3"), IcyInfo("Live", "https://s")))
        assertEquals(md("Comp", "Live", ep = MediaEpisode("Live", 3, Serial), src = "https://s"), icy)
        // TEXT is preferred to TCOM for the author, an unparsable TLEN leaves the duration null,
        // and a track number with no title yields no episode.
        assertEquals(md("Lyr"), readMetadata(Metadata(t("TCOM", "C"), t("TEXT", "Lyr"), t("TLEN", "x"), t("TRCK", "2"))))
        assertEquals("https://w", readMetadata(Metadata(t("WPUB", "https://w"))).publisherUrl)
    }

    /** ExoPlayer metadata output updates binding.mediaData (existing values win) and the callback; events carry it, overridable per event. */
    @Test
    fun exoMetadataOutput() {
        start()
        val exo = SimpleExoPlayer()
        val b = a.createBinding(exo, true, null)
        val got = collect(b)
        // Each output is read and sent to the callback on its own, so the callback sees title A
        // and later title B.
        exo.outputMetadata(Metadata(t("TIT2", "A")))
        TestApp.waitUntil { got.any { it.title == "A" } }
        exo.outputMetadata(Metadata(t("TIT2", "B"), t("TALB", "S")))
        TestApp.waitUntil { got.any { it.title == "B" } }
        // Merging into the binding keeps existing values: the title stays A, while the second
        // output's album fills the empty series.
        assertEquals(md(ti = "A", se = MediaSeries("S")), b.mediaData)
        exo.setPlaybackState(Player.STATE_READY)
        assertEquals("A", media("player.ready").getString("title"))
        // The per-event override changes only this event's title; the series still comes from the
        // binding, and mediaData stays unchanged.
        a.trackEvent("custom", b, mapOf("media" to mapOf("title" to "Over")))
        media("custom").run { assertEquals("Over", getString("title")); assertEquals("S", getJSONObject("series").getString("label")) }
        assertEquals("A", b.mediaData!!.title)

        val other = SimpleExoPlayer()
        // With false as the second argument, the binding still calls the callback but never stores
        // the data in mediaData.
        val b2 = a.createBinding(other, false, null)
        val got2 = collect(b2)
        other.outputMetadata(Metadata(t("TIT2", "C")))
        TestApp.waitUntil { got2.isNotEmpty() }
        assertNull(b2.mediaData)
    }

    /** media2: the current item's metadata (player duration in s), then timed ID3 bytes merged under it. */
    @Test
    fun media2ItemAndTimedId3() {
        val k = MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_MEDIA_ID, "g1").putString(MediaMetadata.METADATA_KEY_TITLE, "Item")
            .putString(MediaMetadata.METADATA_KEY_AUTHOR, "Pub").putString(MediaMetadata.METADATA_KEY_GENRE, "Talk")
            .putString(MediaMetadata.METADATA_KEY_MEDIA_URI, "https://m/1.mp3").putLong(MediaMetadata.METADATA_KEY_DURATION, 180_000).build()
        val item = MediaItem(k)
        // The item's media ID, title, author (as publisher), genre (as type), URI (as source) and
        // 180000 ms duration (as 180 s) are all read.
        assertEquals(MediaData(null, "Item", "Pub", null, null, null, null, null, null, emptyList(), 180, "https://m/1.mp3", "g1", "Talk"),
            MediaPlayer2DataCollector.readMetaData(item))
        // An item with no metadata gives null.
        assertNull(MediaPlayer2DataCollector.readMetaData(MediaItem(null)))

        start()
        val mp = MediaPlayer2(TestApp.app)
        val b = a.createBinding(mp, true, null)
        val got = collect(b)
        mp.setMediaItem(item)
        TestApp.waitUntil { got.size == 1 }
        assertEquals(180L, b.mediaData!!.duration)
        // Timed ID3 merges under the item's data: the item's title wins over Id3, while the ID3
        // artist and album fill the empty author and series.
        mp.deliverTimedMetaData(id3("TIT2" to "Id3", "TALB" to "Show", "TPE1" to "Art"))
        TestApp.waitUntil { got.size == 2 }
        got[1].run { assertEquals("Item", title); assertEquals(180L, duration); assertEquals("Art", author); assertEquals(MediaSeries("Show"), series) }
        assertEquals(MediaData("Art", "Item", "Pub", null, null, MediaSeries("Show"), null, null, null, emptyList(), 180, "https://m/1.mp3", "g1", "Talk"), b.mediaData)
        // Buffering into a playable state produces player.ready, whose media already carries the
        // merged ID3 author.
        mp.setBufferingState(MediaPlayer2.BUFFERING_STATE_BUFFERING_AND_PLAYABLE, 1_000)
        assertEquals("Art", media("player.ready").getString("author"))
    }

    /** safeCopy keeps this instance's values and fills gaps; stations merge field by field. */
    @Test
    fun safeCopy() {
        val geo = MediaStationLocation("Austin", "TX")
        val mine = MediaData(null, "", "Pub", null, null, MediaSeries("Mine"), null, null, MediaStation("", "KX", 0f, "FM", Dynamic, "", null),
            emptyList(), null, "", null, null)
        val other = MediaData("Au", "Ti", "P2", "u", "id", MediaSeries("O"), MediaSeason("S", 1), MediaEpisode("E", 1, Serial),
            MediaStation("Radio", "K2", 101.1f, "AM", Internet, "Sh", geo), listOf("t"), 30, "s2", "g", "ty", "uu")
        // Only gaps are filled: the empty title and the null fields take other's values, yet the
        // empty source stays. In the station, the empty name and show, the zero frequency and the
        // Dynamic type are replaced, while the call sign and band are kept.
        assertEquals(MediaData("Au", "Ti", "Pub", "u", "id", MediaSeries("Mine"), MediaSeason("S", 1), MediaEpisode("E", 1, Serial),
            MediaStation("Radio", "KX", 101.1f, "FM", Internet, "Sh", geo), listOf("t"), 30, "", "g", "ty", "uu"), mine.safeCopy(other))
    }

    /** customProperties["media"] overrides: snake_case keys, nested objects merged; camelCase keys and wrong types ignored. */
    @Test
    fun overrideProperties() {
        val geo = MediaStationLocation("Austin", "TX")
        val base = md("Au", "T", se = MediaSeries("S"), ep = MediaEpisode("E", 1, Serial),
            st = MediaStation("R", "K", 1f, "FM", Internet, "Sh", geo), du = 10)
        // Some entries are expected to be ignored: publisherId (camelCase), author as an Int,
        // duration as an Int, frequency as a Double, and the unknown key other.
        val r = base.overrideProperties(mapOf("media" to mapOf("title" to "T2", "publisher_url" to "https://p", "publisherId" to "x",
            "author" to 5, "duration" to 300, "series" to mapOf("label" to "S2"), "season" to mapOf("label" to "Se", "number" to 2),
            "episode" to mapOf("number" to 3, "type" to "Episodic"), "station" to mapOf("name" to "R2", "frequency" to 2.0,
            "geo" to mapOf("city" to "Dallas")), "tags" to listOf("a"), "other" to "x")))
        // Nested objects merge field by field: the episode keeps title E, the station keeps its
        // call sign and band, and the geo keeps TX with a new city.
        assertEquals(MediaData("Au", "T2", null, "https://p", null, MediaSeries("S2"), MediaSeason("Se", 2), MediaEpisode("E", 3, Episodic),
            MediaStation("R2", "K", 1f, "FM", Internet, "Sh", MediaStationLocation("Dallas", "TX")), listOf("a"), 10, null, null, null), r)
        // The override returns a new value and leaves base untouched.
        assertEquals(md("Au", "T", se = MediaSeries("S"), ep = MediaEpisode("E", 1, Serial),
            st = MediaStation("R", "K", 1f, "FM", Internet, "Sh", geo), du = 10), base)
        val none = md()
        // On empty data, a Long duration applies, but a season with a Long number, a station map
        // and a series label of the wrong type add nothing.
        assertEquals(md(du = 300), none.overrideProperties(mapOf("media" to mapOf("duration" to 300L, "season" to mapOf("label" to "L",
            "number" to 2L), "station" to mapOf("name" to "N", "call_sign" to "C", "frequency" to 1f, "band" to "B", "type" to "Internet",
            "show" to "S"), "series" to mapOf("label" to 1)))))
        // When media is not a map, the same instance comes back.
        assertSame(base, base.overrideProperties(mapOf("media" to "x")))
        // An episode type that names no constant keeps the existing one.
        assertEquals(MediaEpisode("E", 3, Serial),
            base.overrideProperties(mapOf("media" to mapOf("episode" to mapOf("number" to 3, "type" to "episodic")))).episode)
    }
}
