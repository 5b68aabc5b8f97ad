/*
 * Adapts an androidx media2 MediaPlayer to PlayerDataCollector by turning player events into calls
 * on a DataCollectorCallback and keeping a coarse PlayerState. The player is held weakly, and an
 * internal PlayerCallback is registered on a private single-thread executor at construction. Most
 * events are also passed on to an optional outer PlayerCallback set through setPlayerCallback.
 * Outside code can report play, pause and seek through the override-helper and listener-hook
 * interfaces, which this object returns as itself. The two paths share playerState, seekPosition
 * and bufferedPosition, and release must be the last call made.
 */
package fm.backtracks.analytics.android.tracker.binding

import androidx.media2.common.MediaItem
import androidx.media2.common.MediaMetadata
import androidx.media2.common.SessionPlayer
import androidx.media2.player.MediaPlayer
import androidx.media2.player.TimedMetaData
import com.google.android.exoplayer2.metadata.id3.Id3Decoder
import fm.backtracks.analytics.android.data.metadata.media.MediaData
import fm.backtracks.analytics.android.data.metadata.media.MediaSeries
import fm.backtracks.analytics.android.log.Logger
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class MediaPlayer2DataCollector(
    player: MediaPlayer
) : PlayerDataCollector, PlayerDataCollector.MediaPlayer2ListenerHook,
    PlayerDataCollector.PlayerDataOverrideHelper {

    /**
     * Held weakly so the collector does not keep the player alive; every getter below falls back
     * to a default once the reference is cleared.
     */
    private val playerRef: WeakReference<MediaPlayer> = WeakReference(player)

    override var callback: PlayerDataCollector.DataCollectorCallback? = null
        set(value) {
            // onPlayerInit fires only on a change from null to non-null, so swapping one non-null
            // callback for another does not re-init, but setting a new callback after release
            // does.
            val shouldInit = value != null && field == null
            field = value
            if (shouldInit) {
                field?.onPlayerInit()
            }
        }

    /**
     * Held weakly, so forwarding silently stops if the caller keeps no strong reference to its
     * callback.
     */
    private var playerCallbackRef: WeakReference<MediaPlayer.PlayerCallback>? = null

    /**
     * Exposed to readers through readyState as the enum ordinal.
     */
    var playerState: PlayerDataCollector.PlayerState = PlayerDataCollector.PlayerState.INIT
    /**
     * Holds whole seconds because onSeek stores currentTime; it is null unless onSeek ran before
     * the seek completed.
     */
    private var seekPosition: Long? = null
    /**
     * Milliseconds; null means no playable-buffer event has been seen since buffering last started
     * or completed.
     */
    private var bufferedPosition: Long? = null

    /**
     * Latches once, so onPlayerReady fires at most once per collector.
     */
    private var playerReady: Boolean = false

    private val internalCallback: MediaPlayer.PlayerCallback =
        object : MediaPlayer.PlayerCallback() {
            override fun onTimedMetaDataAvailable(
                mp: MediaPlayer,
                item: MediaItem,
                data: TimedMetaData
            ) {
                // Yields null when the timed payload does not decode as ID3, leaving only the item
                // metadata.
                val id3Metadata = Id3Decoder().decode(data.metaData, data.metaData.size)
                val id3MediaData = if (id3Metadata != null) {
                    Logger.getInstance().debug("[MediaPlayer2-Event]: decoded ID3 metadata")
                    ExoPlayerDataCollector.readMetadata(id3Metadata)
                } else {
                    null
                }
                Logger.getInstance().debug("[MediaPlayer2-Event]: read ID3 metadata: $id3MediaData")
                val itemMetadata = readMetaData(item)
                Logger.getInstance().debug("[MediaPlayer2-Event]: read item metadata: $itemMetadata")
                // With both sources present the item metadata is combined with the ID3 data
                // through safeCopy; with one, that one is used; with neither, no update is sent.
                val result = when {
                    itemMetadata == null -> id3MediaData
                    id3MediaData != null -> itemMetadata.safeCopy(id3MediaData)
                    else -> itemMetadata
                }
                // Timed metadata is the one event here that is not passed on to the outer
                // callback.
                result?.let { callback?.onMetadataUpdate(it) }
            }

            override fun onError(mp: MediaPlayer, item: MediaItem, what: Int, extra: Int) {
                // Errors only change the state; no analytics event is sent for them.
                playerState = PlayerDataCollector.PlayerState.ERROR
                Logger.getInstance().debug("Error in MediaPlayer2 playback -> what: $what, extra: $extra")

                playerCallbackRef?.get()?.onError(mp, item, what, extra)
            }

            override fun onInfo(mp: MediaPlayer, item: MediaItem, what: Int, extra: Int) {
                Logger.getInstance().debug("[MediaPlayer2-Event]: got info: $what")
                // info code 3 is treated as the start of playback
                if (what == 3) {
                    // onMediaLoaded is sent before the state becomes PLAYING and onPlaying
                    // follows.
                    callback?.onMediaLoaded()
                    playerState = PlayerDataCollector.PlayerState.PLAYING
                    callback?.onPlaying()
                    Logger.getInstance()
                        .debug("[MediaPlayer2-Event]: player started playing")
                }

                playerCallbackRef?.get()?.onInfo(mp, item, what, extra)
            }

            override fun onCurrentMediaItemChanged(
                player: SessionPlayer,
                item: MediaItem
            ) {
                // Passed on before the metadata is read, unlike onError, which handles its own
                // work first.
                playerCallbackRef?.get()?.onCurrentMediaItemChanged(player, item)
                // Item metadata carries its own duration, but this replaces it with the
                // player's duration.
                val metaData = readMetaData(item)
                    ?.copy(duration = duration)
                Logger.getInstance().debug("[MediaPlayer2-Event]: read item metadata: $metaData")
                metaData?.let { callback?.onMetadataUpdate(it) }
            }

            override fun onBufferingStateChanged(
                player: SessionPlayer,
                item: MediaItem?,
                buffState: Int
            ) {
                // Position in milliseconds, read once before the branch so both ready checks
                // compare against the same value.
                val playerTime = player.currentPosition
                when (buffState) {
                    MediaPlayer.BUFFERING_STATE_COMPLETE -> {
                        // paused reads the live player state through playerRef, not the tracked
                        // playerState.
                        playerState =
                            if (paused) PlayerDataCollector.PlayerState.PAUSED
                            else PlayerDataCollector.PlayerState.PLAYING
                        val buffEndPosition = player.bufferedPosition
                        bufferedPosition = buffEndPosition
                        // Loaded is reported only once the whole item is buffered, e.g. buffered
                        // 300000 ms against a duration of 300000 ms.
                        if (buffEndPosition >= player.duration) {
                            callback?.onMediaLoaded()
                        }
                        bufferedPosition = null
                        Logger.getInstance().debug("[MediaPlayer2-Event]: player buffering done")
                    }
                    MediaPlayer.BUFFERING_STATE_BUFFERING_AND_STARVED -> {
                        playerState = PlayerDataCollector.PlayerState.BUFFERING
                        bufferedPosition = null
                        Logger.getInstance().debug("[MediaPlayer2-Event]: player buffering started")
                    }
                    MediaPlayer.BUFFERING_STATE_BUFFERING_AND_PLAYABLE -> {
                        if (!playerReady) {
                            playerReady = true
                            callback?.onPlayerReady()
                            Logger.getInstance().debug("[MediaPlayer2-Event]: player ready")
                        }
                        // A paused player that is playable is reported as BUFFERING, not PAUSED.
                        playerState = if (paused) {
                            PlayerDataCollector.PlayerState.BUFFERING
                        } else {
                            PlayerDataCollector.PlayerState.PLAYING
                        }
                        val previousBufferedPosition = bufferedPosition
                        val buffEndPosition = player.bufferedPosition
                        bufferedPosition = buffEndPosition
                        // Fires onReadyToPlayAt only for the first playable-buffer event after
                        // buffering restarts, since starved and complete both reset
                        // bufferedPosition to null; later events report onReadyToPlayThrough.
                        // bufferedPosition and playerTime are both milliseconds.
                        if (previousBufferedPosition == null && buffEndPosition >= playerTime) {
                            // Example: after a starve, buffered 12000 at position 10000 gives
                            // onReadyToPlayAt(10000); the next event with buffered 15000 gives
                            // onReadyToPlayThrough(15000). If the first event has buffered 9000,
                            // neither branch fires, yet 9000 is stored, so onReadyToPlayAt cannot
                            // fire until buffering restarts.
                            callback?.onReadyToPlayAt(playerTime)
                        } else if (buffEndPosition > playerTime) {
                            callback?.onReadyToPlayThrough(buffEndPosition)
                        }

                        Logger.getInstance()
                            .debug("[MediaPlayer2-Event]: player buffering progress: $bufferedPosition")
                    }
                }

                // Passed on for every buffering state, including ones the branch above ignores.
                playerCallbackRef?.get()?.onBufferingStateChanged(player, item, buffState)
            }


            override fun onPlaybackCompleted(player: SessionPlayer) {
                playerCallbackRef?.get()?.onPlaybackCompleted(player)

                // The callback is told before the state becomes ENDED.
                callback?.onPlaybackComplete()
                playerState = PlayerDataCollector.PlayerState.ENDED
                Logger.getInstance().debug("MediaPlayer2-Event", "Playback completed")
            }

            override fun onPlaybackSpeedChanged(player: SessionPlayer, playbackSpeed: Float) {
                // The speed is passed through as the player reports it, with no conversion.
                callback?.onPlaybackRateChanged(playbackSpeed)
                Logger.getInstance()
                    .debug("[MediaPlayer2-Event]: playback speed changed: $playbackSpeed")

                playerCallbackRef?.get()?.onPlaybackSpeedChanged(player, playbackSpeed)
            }

            override fun onPlayerStateChanged(player: SessionPlayer, state: Int) {
                when (state) {
                    MediaPlayer.PLAYER_STATE_PAUSED -> {
                        // onPauseClicked fires only on a move from PLAYING; a pause reached from
                        // BUFFERING or after onPaused sends nothing more. Other player states are
                        // not handled here but are still passed on.
                        if (playerState == PlayerDataCollector.PlayerState.PLAYING) {
                            callback?.onPauseClicked()
                        }
                        playerState = PlayerDataCollector.PlayerState.PAUSED
                    }
                    MediaPlayer.PLAYER_STATE_PLAYING -> {
                        // onPlayClicked fires only from PAUSED, while onPlaying fires on every
                        // playing state.
                        if (playerState == PlayerDataCollector.PlayerState.PAUSED) {
                            callback?.onPlayClicked()
                        }
                        playerState = PlayerDataCollector.PlayerState.PLAYING
                        callback?.onPlaying()
                    }
                }

                playerCallbackRef?.get()?.onPlayerStateChanged(player, state)
            }

            override fun onSeekCompleted(player: SessionPlayer, position: Long) {
                // The from value is seconds captured by onSeek; the target is cut to whole
                // seconds, e.g. 95500 ms becomes 95.
                callback?.onSeeked(seekPosition, TimeUnit.MILLISECONDS.toSeconds(position))
                seekPosition = null
                Logger.getInstance().debug("[MediaPlayer2-Event]: player seek processed")
                // The state after a seek comes from the live player, not from what it was before
                // the seek.
                if (!paused) {
                    playerState = PlayerDataCollector.PlayerState.PLAYING
                    callback?.onPlaying()
                } else {
                    playerState = PlayerDataCollector.PlayerState.PAUSED
                }

                playerCallbackRef?.get()?.onSeekCompleted(player, position)
            }
        }

    // Shut down at release, so its thread does not outlive the collector.
    private val executor = Executors.newSingleThreadExecutor()

    init {
        // This must come after the internalCallback and executor declarations, since property
        // initializers and init blocks run in declaration order.
        player.registerPlayerCallback(
            executor,
            internalCallback
        )
    }

    override fun setPlayerCallback(callback: MediaPlayer.PlayerCallback) {
        // Replaces any earlier outer callback; only one is forwarded to.
        playerCallbackRef = WeakReference(callback)
    }

    override val playbackRate: Float get() {
        return playerRef.get()?.playbackSpeed ?: 0f
    }

    override val volume: Float get() {
        return playerRef.get()?.playerVolume ?: 0f
    }

    override val muted: Boolean get() {
        // Derived from volume, so it is also true once the player reference is gone.
        return volume == 0f
    }

    override val loop: Boolean get() {
        return playerRef.get()?.repeatMode != MediaPlayer.REPEAT_MODE_NONE
    }

    override val paused: Boolean get() {
        // True for any state other than playing, including when the player reference is gone.
        return playerRef.get()?.playerState != MediaPlayer.PLAYER_STATE_PLAYING
    }

    override val currentTime: Long get() {
        // Truncates toward zero, e.g. 95999 ms gives 95.
        return TimeUnit.MILLISECONDS.toSeconds(playerRef.get()?.currentPosition ?: 0)
    }

    override val readyState: Int get() {
        // Reordering the PlayerState enum changes the numbers reported here.
        return playerState.ordinal
    }

    override val duration: Long get() {
        // TIME_UNSET marks an unset duration
        return playerRef.get()?.duration?.let {
            TimeUnit.MILLISECONDS.toSeconds(it)
        } ?: MediaPlayerBinding.TIME_UNSET
    }

    override fun release() {
        // The callback is told while still set, and the player callback is unregistered while
        // playerRef still resolves; both references are cleared after that.
        callback?.onPlayerReleased()
        playerRef.get()?.unregisterPlayerCallback(internalCallback)
        executor.shutdown()
        playerCallbackRef?.clear()
        playerRef.clear()
        callback = null
    }

    override val playerDataOverrideHelper: PlayerDataCollector.PlayerDataOverrideHelper get() {
        return this
    }

    override val mediaPlayer2Hook: PlayerDataCollector.MediaPlayer2ListenerHook get() {
        return this
    }

    /**
     * Volume and speed updates are not acted on here; speed still reaches the callback through
     * onPlaybackSpeedChanged.
     */
    override fun onUpdateVolume(volume: Float) {
        return
    }

    override fun onUpdatePlaybackSpeed(speed: Float) {
        return
    }

    override fun onPlay() {
        // Setting PLAYING here means the following player PLAYING event does not send
        // onPlayClicked a second time.
        playerState = PlayerDataCollector.PlayerState.PLAYING
        callback?.onPlayClicked()
    }

    override fun onPaused() {
        // Setting PAUSED here means the following player PAUSED event does not send onPauseClicked
        // a second time.
        playerState = PlayerDataCollector.PlayerState.PAUSED
        callback?.onPauseClicked()
    }

    override fun onSeek() {
        // Records the position before the seek in seconds, for onSeekCompleted to report as the
        // seek origin; the state stays BUFFERING until the seek completes.
        seekPosition = currentTime
        playerState = PlayerDataCollector.PlayerState.BUFFERING
    }

    companion object {
        /**
         * Returns null when the item has no metadata. Display title and title both write one
         * field, as do artist and album artist, so the last key met in the key set wins.
         */
        internal fun readMetaData(media: MediaItem): MediaData? {
            return media.metadata?.let { metaData ->
                var artist: String? = null
                var author: String? = null
                var title: String? = null
                var duration: Long = 0
                var mediaSeries: MediaSeries? = null
                var genre: String? = null
                var mediaUri: String? = null
                // Taken from the metadata's own id, not from the key loop.
                val mediaId: String? = metaData.mediaId
                metaData.keySet().forEach { key ->
                    when (key) {
                        // Milliseconds become whole seconds; duration stays 0 when the item
                        // metadata has no duration key.
                        MediaMetadata.METADATA_KEY_DURATION ->
                            duration = TimeUnit.MILLISECONDS.toSeconds(metaData.getLong(key))
                        MediaMetadata.METADATA_KEY_DISPLAY_TITLE -> title = metaData.getString(key)
                        MediaMetadata.METADATA_KEY_TITLE -> title = metaData.getString(key)
                        MediaMetadata.METADATA_KEY_ALBUM -> {
                            // An album key becomes a series only when its string value is
                            // non-null.
                            metaData.getString(key)?.let {
                                mediaSeries = MediaSeries(it)
                            }
                        }
                        MediaMetadata.METADATA_KEY_AUTHOR -> author = metaData.getString(key)
                        MediaMetadata.METADATA_KEY_ARTIST -> artist = metaData.getString(key)
                        MediaMetadata.METADATA_KEY_GENRE -> genre = metaData.getString(key)
                        MediaMetadata.METADATA_KEY_MEDIA_URI -> mediaUri = metaData.getString(key)
                        "android.media.metadata.ALBUM_ARTIST" -> artist = metaData.getString(key)
                    }
                }
                // Positional arguments; the nulls and empty list are for fields that item metadata
                // does not supply.
                MediaData(
                    artist,
                    title,
                    author,
                    null,
                    null,
                    mediaSeries,
                    null,
                    null,
                    null,
                    emptyList(),
                    duration,
                    mediaUri,
                    mediaId,
                    genre
                )
            }
        }
    }
}
