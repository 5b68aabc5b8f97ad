/*
 * Drives each supported player type through its lifecycle and checks which events the binding
 * caches and what their player object reports. A MediaPlayer binding relies on the app to report
 * play, pause, seek, speed and volume through the override helper and to set its listeners through
 * the hook. ExoPlayer and media2 bindings take their events from the player's own callbacks. The
 * last test feeds the base binding's periodic tick directly to check play ranges and release.
 */
package fm.backtracks.analytics.android.binding

import android.media.MediaPlayer
import android.os.Looper
import androidx.media2.common.MediaItem
import androidx.media2.common.MediaMetadata
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import fm.backtracks.analytics.android.BacktracksAnalytics
import fm.backtracks.analytics.android.TestApp
import fm.backtracks.analytics.android.data.TimeRange
import fm.backtracks.analytics.android.data.metadata.media.PlayerData
import fm.backtracks.analytics.android.tracker.binding.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.lang.ref.Reference
import java.time.Duration
import androidx.media2.player.MediaPlayer as MediaPlayer2

@RunWith(RobolectricTestRunner::class)
class PlayerBindingTest {
    private lateinit var a: BacktracksAnalytics

    private fun start() { a = TestApp.start(); a.addTracker(TestApp.tracker()) }
    private fun names() = TestApp.cachedEvents(a).map { it.getString("name") }
    /**
     * Waits until each given name has been cached at least once, in any order.
     */
    private fun await(vararg n: String) = TestApp.waitUntil { names().containsAll(n.toList()) }
    private fun player(name: String): JSONObject =
        TestApp.cachedEvents(a).last { it.getString("name") == name }.getJSONObject("player")
    /**
     * Runs s seconds of main-looper time in 100 ms steps, with a short real sleep in each step.
     */
    private fun idle(s: Int) = repeat(s * 10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20) }
    private fun collector(b: MediaPlayerBinding) = (b as MediaPlayerBindingInternal).dataCollector

    /** MediaPlayer: hook listeners are called, the override helper reports play/pause/seek/speed/volume, release ends tracking. */
    @Test
    fun mediaPlayerBinding() {
        start()
        val path = "https://media.example/a.mp3"
        // The fake player reports 20 s of media and prepares at once; the media.ended event and
        // the final currentTime of 20 follow from this.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(20_000, 0))
        val mp = MediaPlayer()
        val b = a.createBinding(mp, false, null)
        val c = collector(b) as MediaPlayerDataCollector
        val calls = mutableListOf<String>()
        val prepared = MediaPlayer.OnPreparedListener { calls += "prepared" }
        val seek = MediaPlayer.OnSeekCompleteListener { calls += "seek" }
        val done = MediaPlayer.OnCompletionListener { calls += "completion" }
        // The app sets its listeners through the hook instead of on the player, and each still
        // gets its call, as the list below shows.
        b.playerListenerHook.run { setOnPreparedListener(prepared); setOnSeekCompleteListener(seek); setOnCompletionListener(done) }
        val h = b.playerDataOverrideHelper
        mp.setDataSource(path); mp.prepare()
        await("player.created", "player.ready")
        mp.start(); h.onPlay()
        await("media.play", "media.timeupdate")
        assertFalse(player("media.timeupdate").getBoolean("paused"))
        c.onBufferingUpdate(mp, 50)
        // Speed and volume arrive only through the helper; the volume of 0 is why the pause event
        // reports muted.
        h.onUpdatePlaybackSpeed(1.5f); h.onUpdateVolume(0f)
        await("rate.change")
        assertEquals(1.5, player("rate.change").getDouble("playbackRate"), 0.0)
        mp.pause(); h.onPaused()
        await("media.pause")
        player("media.pause").run {
            assertTrue(getBoolean("paused")); assertTrue(getBoolean("muted")); assertTrue(getLong("currentTime") >= 1)
        }
        // The first buffering update after a seek reports readiness, even after earlier updates.
        h.onSeek(); c.onBufferingUpdate(mp, 100); mp.seekTo(15_000)
        await("media.seeked", "media.canplay")
        assertEquals(15, player("media.seeked").getLong("currentTime"))
        mp.start(); h.onPlay()
        await("media.ended")
        assertEquals(listOf("prepared", "seek", "completion"), calls)
        b.release()
        await("player.deleted")
        // After playing on from 15 s the media ended, so deletion reports the full 20 s.
        assertEquals(20, player("player.deleted").getLong("currentTime"))
        idle(1)
        // After release, starting, seeking and helper calls must add no event over three seconds
        // of looper time.
        val count = names().size
        mp.start(); h.onPlay(); mp.seekTo(1000); idle(3)
        assertEquals(count, names().size)
        // Keeps the listeners reachable until the end of the test, while their calls are still
        // expected.
        Reference.reachabilityFence(listOf(prepared, seek, done))
    }

    /** ExoPlayer: state changes become events; no time updates while paused; MediaPlayer-only hooks refuse. */
    @Test
    fun exoPlayerBinding() {
        start()
        val exo = SimpleExoPlayer()
        val b = a.createBinding(exo, false, null)
        assertTrue(collector(b) is ExoPlayerDataCollector)
        // Until the player has a duration, the collector reports ExoPlayer's C.TIME_UNSET.
        assertEquals(C.TIME_UNSET, collector(b).duration)
        exo.setDuration(60_000)
        assertThrows(NotImplementedError::class.java) { b.playerListenerHook }
        assertThrows(NotImplementedError::class.java) { b.playerDataOverrideHelper }
        exo.setPlaybackState(Player.STATE_READY)
        await("player.created", "player.ready")
        // Ready but not playing: three seconds must pass with no time update.
        idle(3)
        assertFalse(names().contains("media.timeupdate"))
        exo.setPlayWhenReady(true)
        await("media.play", "media.playing", "media.timeupdate")
        exo.seekTo(30_000)
        await("media.seeked")
        assertEquals(30, player("media.seeked").getLong("currentTime"))
        // Buffered to the position alone (30 s) is not ready to play through; 40 s is.
        exo.setBufferedPosition(30_000); exo.setLoading(true); exo.setLoading(false)
        exo.setBufferedPosition(40_000); exo.setLoading(true); exo.setLoading(false)
        await("media.canplay", "media.download", "media.canplaythrough"); idle(1)
        // A buffer that stays ahead must not report canplaythrough again.
        assertEquals(1, names().count { it == "media.canplaythrough" })
        exo.setPlaybackParameters(PlaybackParameters(2f))
        await("rate.change")
        assertEquals(2.0, player("rate.change").getDouble("playbackRate"), 0.0)
        exo.setPlayWhenReady(false)
        await("media.pause")
        assertTrue(player("media.pause").getBoolean("paused"))
        // The position stays at the 30 s seek through the end, as the deletion event shows.
        exo.setPlayWhenReady(true); exo.setPlaybackState(Player.STATE_ENDED)
        b.release()
        await("media.ended", "player.deleted")
        assertEquals(30, player("player.deleted").getLong("currentTime"))
    }

    /** media2: callbacks become events; a play from the initial state is not a play click; the app callback is forwarded. */
    @Test
    fun media2PlayerBinding() {
        start()
        val mp = MediaPlayer2(TestApp.app)
        val b = a.createBinding(mp, false, null)
        val c = collector(b)
        assertTrue(c is MediaPlayer2DataCollector)
        val seen = mutableListOf<Int>()
        val cb = object : MediaPlayer2.PlayerCallback() {
            override fun onPlayerStateChanged(player: androidx.media2.common.SessionPlayer, playerState: Int) { synchronized(seen) { seen += playerState } }
        }
        // The app's callback is set through the collector's hook rather than on the player.
        c.mediaPlayer2Hook.setPlayerCallback(cb)
        mp.setMediaItem(MediaItem(MediaMetadata.Builder().putLong(MediaMetadata.METADATA_KEY_DURATION, 20_000).build()))
        mp.setBufferingState(MediaPlayer2.BUFFERING_STATE_BUFFERING_AND_PLAYABLE, 5_000)
        mp.play()
        // A play from the initial state reports only media.playing; media.play needs a play after
        // a pause.
        await("player.created", "player.ready", "media.playing")
        assertFalse(names().contains("media.play"))
        mp.pause()
        await("media.pause")
        mp.play(); mp.seekTo(5_000); mp.setPlaybackSpeed(2f); mp.completePlayback()
        await("media.play", "media.seeked", "rate.change", "media.ended")
        b.release()
        await("player.deleted")
        // Completion moves currentTime to the item's 20 000 ms, and the 2x speed is still
        // reported.
        player("player.deleted").run { assertEquals(20, getLong("currentTime")); assertEquals(2.0, getDouble("playbackRate"), 0.0) }
        assertEquals(1, names().count { it == "media.play" })
        // The forwarded callback saw playing, paused, playing, as SessionPlayer's constants 2 and
        // 1.
        assertEquals(listOf(2, 1, 2), synchronized(seen) { seen.toList() })
        Reference.reachabilityFence(cb)
    }

    /** A range played into a recorded one ends at its start; a tick still running at release posts no next one. */
    @Test
    fun playRangesAndRelease() {
        start()
        val b = a.createBinding(MediaPlayer(), false, null) as BaseMediaPlayerBinding
        // Feeds one periodic sample at the given current time, with every other field fixed.
        fun tick(t: Long) = b.collectPeriodicData(PlayerData(1f, 1f, false, false, false, t, 0), 100)
        (10L..20L).forEach(::tick); b.stopRecordingPlayRange(20, 100)
        (5L..12L).forEach(::tick)
        // Ticks 10 to 20 record 11 to 20; ticks 5 to 12 start at 6 and end at 11, where they meet
        // the recorded range.
        assertEquals(listOf(TimeRange(6, 11), TimeRange(11, 20)), b.timeRanges.toList())
        b.release(); tick(13); idle(2)
        // The tick after release still stores 13, but schedules no further tick that would change
        // it during the idle.
        assertEquals(13, b.oldTime)
    }
}
