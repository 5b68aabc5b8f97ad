/*
 * Adapts a framework MediaPlayer to PlayerDataCollector by installing itself as the player's
 * listeners, keeping its own player state and forwarding events to a DataCollectorCallback.
 * Listeners the app sets through the hook are held weakly and called from inside the matching
 * handler, so the app still gets the player's events. Positions and durations come from the player
 * in milliseconds and are reported as whole seconds, and most reads return fixed defaults until
 * onPrepared. onSeek, the buffering-start and buffering-end info events and onBufferingUpdate
 * share seekTime and bufferedTime to report seek origins and buffering readiness. release detaches
 * everything, so no further events are forwarded after it.
 */
package fm.backtracks.analytics.android.tracker.binding

import android.media.MediaPlayer
import android.os.Build

import fm.backtracks.analytics.android.log.Logger

import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

class MediaPlayerDataCollector(player: MediaPlayer) : PlayerDataCollector,
    android.media.MediaPlayer.OnBufferingUpdateListener,
    android.media.MediaPlayer.OnCompletionListener, android.media.MediaPlayer.OnInfoListener,
    android.media.MediaPlayer.OnPreparedListener, android.media.MediaPlayer.OnSeekCompleteListener,
    PlayerDataCollector.MediaPlayerListenerHook, android.media.MediaPlayer.OnErrorListener,
    PlayerDataCollector.PlayerDataOverrideHelper {
    /**
     * Stores the app's listener weakly instead of installing it on the player, whose slot this
     * collector holds; each of these setters works the same way.
     */
    override fun setOnBufferingUpdateListener(listener: android.media.MediaPlayer.OnBufferingUpdateListener) {
        bufferingUpdateListener = WeakReference(listener)
    }

    override fun setOnCompletionListener(listener: android.media.MediaPlayer.OnCompletionListener) {
        completionListener = WeakReference(listener)
    }

    override fun setOnInfoListener(listener: android.media.MediaPlayer.OnInfoListener) {
        infoListener = WeakReference(listener)
    }

    override fun setOnPreparedListener(listener: android.media.MediaPlayer.OnPreparedListener) {
        preparedListener = WeakReference(listener)
    }

    override fun setOnSeekCompleteListener(listener: android.media.MediaPlayer.OnSeekCompleteListener) {
        seekCompleteListener = WeakReference(listener)
    }

    override fun setOnErrorListener(listener: android.media.MediaPlayer.OnErrorListener) {
        errorListener = WeakReference(listener)
    }

    /**
     * Held weakly, so the collector does not keep the player alive; every read goes through get()
     * and gets null once the player is collected or cleared.
     */
    val playerRef: WeakReference<MediaPlayer> = WeakReference(player)
    /**
     * readyState reports this enum's ordinal, so reordering PlayerState changes the reported
     * values.
     */
    var playerState: PlayerDataCollector.PlayerState = PlayerDataCollector.PlayerState.INIT
    override var callback: PlayerDataCollector.DataCollectorCallback? = null
        set(value) {
            // onPlayerInit fires only on a change from null to non-null: swapping one callback for
            // another does not fire it, but setting null and then a new callback does.
            val willSetFirstTime = value != null && field == null
            field = value
            if (willSetFirstTime) {
                // Create event is only triggered if the callback
                // was registered
                field?.onPlayerInit()
            }
        }
    private var completionListener: WeakReference<android.media.MediaPlayer.OnCompletionListener?>? =
        null
    private var infoListener: WeakReference<android.media.MediaPlayer.OnInfoListener?>? = null
    private var preparedListener: WeakReference<android.media.MediaPlayer.OnPreparedListener?>? =
        null
    private var seekCompleteListener: WeakReference<android.media.MediaPlayer.OnSeekCompleteListener?>? =
        null
    private var bufferingUpdateListener: WeakReference<android.media.MediaPlayer.OnBufferingUpdateListener?>? =
        null
    private var errorListener: WeakReference<android.media.MediaPlayer.OnErrorListener?>? = null

    /**
     * Set only by onPrepared and never reset; until then the getters below return defaults.
     */
    private var prepared = false
    /**
     * Last speed from onUpdatePlaybackSpeed, returned when the player's own playback parameters
     * cannot be read.
     */
    private var playbackSpeed = 1.0f
    override var volume: Float = 1.0f
    /**
     * Estimated buffered position in seconds; null means no buffering update has arrived since the
     * last seek or buffering start or end.
     */
    private var bufferedTime: Long? = null
    /**
     * Position in seconds at the last onSeek, reported as the seek origin by onSeekComplete and
     * then cleared.
     */
    private var seekTime: Long? = null

    /**
     * Installing this instance replaces any listener set on the player beforehand, so app
     * listeners must go through the hook setters.
     */
    init {
        player.setOnBufferingUpdateListener(this)
        player.setOnCompletionListener(this)
        player.setOnInfoListener(this)
        player.setOnPreparedListener(this)
        player.setOnSeekCompleteListener(this)
        player.setOnErrorListener(this)
    }

    /**
     * playbackParams needs API 23; on older devices, before preparation, or with no player, the
     * stored speed is returned.
     */
    override val playbackRate: Float
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && prepared) {
            playerRef.get()?.playbackParams?.speed ?: playbackSpeed
        } else {
            playbackSpeed
        }

    override val muted: Boolean
        get() = volume == 0f

    override val loop: Boolean
        get() = if (prepared) playerRef.get()?.isLooping == true else false

    override val paused: Boolean
        get() = if (prepared) playerRef.get()?.isPlaying != true else true // an unprepared player counts as paused

    override val currentTime: Long
        get() = if (prepared) {
            // Conversion truncates, e.g. 2999 ms gives 2 s; a missing player gives 0.
            TimeUnit.MILLISECONDS.toSeconds(playerRef.get()?.currentPosition?.toLong() ?: 0)
        } else {
            0
        }
    override val readyState: Int
        get() = playerState.ordinal

    /**
     * E.g. 185500 ms gives 185 s; unprepared or without a player, TIME_UNSET is returned.
     */
    override val duration: Long
        get() = if (prepared) playerRef.get()
            ?.duration?.let { TimeUnit.MILLISECONDS.toSeconds(it.toLong()) }
            ?: MediaPlayerBinding.TIME_UNSET else MediaPlayerBinding.TIME_UNSET

    /**
     * The callback hears of the release while still set; then the player's listeners are removed,
     * the app's references and the player reference cleared, and the callback nulled so later
     * events are dropped.
     */
    override fun release() {
        callback?.onPlayerReleased()
        playerRef.get()?.apply {
            setOnBufferingUpdateListener(null)
            setOnCompletionListener(null)
            setOnInfoListener(null)
            setOnPreparedListener(null)
            setOnSeekCompleteListener(null)
            setOnErrorListener(null)
        }
        bufferingUpdateListener?.clear()
        completionListener?.clear()
        infoListener?.clear()
        preparedListener?.clear()
        seekCompleteListener?.clear()
        errorListener?.clear()
        playerRef.clear()
        callback = null
    }


    override val mediaPlayerHook: PlayerDataCollector.MediaPlayerListenerHook get() = this
    override val playerDataOverrideHelper: PlayerDataCollector.PlayerDataOverrideHelper get() = this

    override fun onUpdateVolume(volume: Float) {
        this.volume = volume
    }

    /**
     * Only the stored fallback changes; the player itself is not touched.
     */
    override fun onUpdatePlaybackSpeed(speed: Float) {
        playbackSpeed = speed
        callback?.onPlaybackRateChanged(speed)
    }

    override fun onPlay() {
        playerState = PlayerDataCollector.PlayerState.PLAYING
        callback?.onPlayClicked()
    }

    override fun onPaused() {
        playerState = PlayerDataCollector.PlayerState.PAUSED
        callback?.onPauseClicked()
    }

    /**
     * Records the pre-seek position so onSeekComplete can report where the seek started, and clears
     * the buffered time so the first buffering update after the seek reports readiness.
     */
    override fun onSeek() {
        // Before preparation currentTime is 0, so the recorded origin is 0.
        seekTime = currentTime
        playerState = PlayerDataCollector.PlayerState.BUFFERING
        bufferedTime = null
    }

    /**
     * The player receives the app listener's result, or false without one; false makes the
     * framework call onCompletion next.
     */
    override fun onError(mp: android.media.MediaPlayer?, what: Int, extra: Int): Boolean {
        playerState = PlayerDataCollector.PlayerState.ERROR
        Logger.instance.debug("Error in MediaPlayer playback -> what: $what, extra: $extra")
        return errorListener?.get()?.onError(mp, what, extra) ?: false
    }

    /**
     * The app listener runs first, and the state becomes ENDED only after the callback returns.
     */
    override fun onCompletion(mp: android.media.MediaPlayer?) {
        completionListener?.get()?.onCompletion(mp)
        callback?.onPlaybackComplete()
        playerState = PlayerDataCollector.PlayerState.ENDED
        Logger.instance.debug("MediaPlayer-Event", "Playback completed")
    }

    override fun onBufferingUpdate(mp: android.media.MediaPlayer?, percent: Int) {
        val previousBufferedTime = bufferedTime
        val before = currentTime

        val duration = this.duration
        // E.g. a 200 s duration at 45 percent gives 200 × 0.45 = 90 s buffered.
        bufferedTime = (duration * (percent / 100.0)).toLong()

        // Only the first update after onSeek or a buffering start can report readiness, and only
        // if the buffer reaches the current position; e.g. 90 ≥ 30 reports onReadyToPlayAt(30).
        if (playerState == PlayerDataCollector.PlayerState.BUFFERING && previousBufferedTime == null) {
            // buffer started update
            if (bufferedTime!! >= before) {
                callback?.onReadyToPlayAt(before)
            }
        }
        bufferingUpdateListener?.get()?.onBufferingUpdate(mp, percent)
        Logger.instance.debug("[MediaPlayer-Event]: player buffering progress: ${this.bufferedTime}")
    }

    override fun onInfo(mp: android.media.MediaPlayer?, what: Int, extra: Int): Boolean {
        when (what) {
            // The first rendered video frame counts as both loaded and playing.
            android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> {
                callback?.onMediaLoaded()
                playerState = PlayerDataCollector.PlayerState.PLAYING
                callback?.onPlaying()
                Logger.instance.debug("[MediaPlayer-Event]: player started playing")
            }

            android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START -> {
                playerState = PlayerDataCollector.PlayerState.BUFFERING
                bufferedTime = null
                Logger.instance.debug("[MediaPlayer-Event]: player buffering")
            }

            android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END -> {
                // paused asks the player whether it is playing, so the state follows the player's
                // actual condition after buffering.
                playerState = if (paused) PlayerDataCollector.PlayerState.PAUSED else PlayerDataCollector.PlayerState.PLAYING
                val bufferEnd = bufferedTime
                // E.g. buffered 90 at position 30 reports onReadyToPlayThrough(90); equal values
                // or no update report nothing, and the reset starts the next buffering cycle
                // fresh.
                if (bufferEnd != null) {
                    val position = currentTime
                    if (bufferEnd > position) {
                        callback?.onReadyToPlayThrough(bufferEnd)
                    }
                }
                bufferedTime = null
                Logger.instance.debug("[MediaPlayer-Event]: player buffering done")
            }
        }
        return infoListener?.get()?.onInfo(mp, what, extra) ?: false
    }

    /**
     * prepared is set before the app listener runs, so reads made inside it already come from the
     * player.
     */
    override fun onPrepared(mp: android.media.MediaPlayer?) {
        prepared = true
        preparedListener?.get()?.onPrepared(mp)
        callback?.onPlayerReady()
        Logger.instance.debug("[MediaPlayer-Event]: player ready")
    }

    override fun onSeekComplete(mp: android.media.MediaPlayer?) {
        // seekTime is null when no onSeek preceded the seek; afterwards the player's isPlaying
        // decides the state, and onPlaying is sent only when it is playing.
        callback?.onSeeked(seekTime, currentTime)
        seekCompleteListener?.get()?.onSeekComplete(mp)

        seekTime = null
        Logger.instance.debug("[MediaPlayer-Event]: player seek processed")
        val isPlaying = playerRef.get()?.isPlaying == true
        if (isPlaying) {
            playerState = PlayerDataCollector.PlayerState.PLAYING
            callback?.onPlaying()
        } else {
            playerState = PlayerDataCollector.PlayerState.PAUSED
        }
    }
}
