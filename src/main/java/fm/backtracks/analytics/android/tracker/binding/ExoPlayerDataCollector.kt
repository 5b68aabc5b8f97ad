/*
 * Collects playback state and events from an ExoPlayer and forwards them to a
 * DataCollectorCallback. A SimpleExoPlayer is subscribed through its analytics listener; any other
 * ExoPlayer is subscribed as a Player.EventListener and AudioListener. In both cases each event
 * ends in the same handler, because every overload that takes an EventTime delegates to its plain
 * counterpart. The handlers keep volume, rate, loop, pause and state fields in step with the
 * player, and they decide which callback events to fire. Media metadata from track formats or
 * metadata output is turned into MediaData by readMetadata on a new thread, so the callback may be
 * called from a thread other than the player's.
 */
package fm.backtracks.analytics.android.tracker.binding

import android.view.Surface

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.audio.AudioListener
import com.google.android.exoplayer2.decoder.DecoderCounters
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.MetadataOutput
import com.google.android.exoplayer2.metadata.icy.IcyHeaders
import com.google.android.exoplayer2.metadata.icy.IcyInfo
import com.google.android.exoplayer2.metadata.id3.Id3Frame
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame
import com.google.android.exoplayer2.metadata.id3.UrlLinkFrame
import com.google.android.exoplayer2.source.MediaSourceEventListener
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray

import fm.backtracks.analytics.android.data.metadata.media.MediaData
import fm.backtracks.analytics.android.data.metadata.media.MediaEpisode
import fm.backtracks.analytics.android.data.metadata.media.MediaSeries
import fm.backtracks.analytics.android.data.metadata.media.MediaStation
import fm.backtracks.analytics.android.log.Logger
import fm.backtracks.analytics.android.tracker.binding.PlayerDataCollector.DataCollectorCallback
import fm.backtracks.analytics.android.tracker.binding.PlayerDataCollector.PlayerState

import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

/**
 * The player is held only through playerRef, so this collector does not keep it alive. Once the
 * player is released, the getters fall back to defaults.
 */
class ExoPlayerDataCollector(
        player: ExoPlayer
) : PlayerDataCollector, AnalyticsListener, Player.EventListener, AudioListener {

    /**
     * Setting a callback fires onPlayerInit only when the field goes from null to non-null.
     * Setting A and then B fires it once. Setting null and then A fires it again.
     */
    override var callback: DataCollectorCallback? = null
        set(value) {
            val init = value != null && field == null
            field = value
            if (init) {
                callback?.onPlayerInit()
            }
        }

    /**
     * Weak, so that every player access below must tolerate a null result after the player is
     * collected or after release clears it.
     */
    val playerRef: WeakReference<ExoPlayer> = WeakReference(player)
    var playerState: PlayerState = PlayerState.INIT
    /**
     * Holds the playWhenReady value seen at the previous state event. onPlayerStateChanged
     * compares against it to tell a play or pause request apart from a plain state change.
     */
    var playEnabled: Boolean = player.playWhenReady
    /**
     * Metadata output passes no EventTime, so it reuses onMetadata with null.
     */
    val metaDataListener: MetadataOutput = MetadataOutput { onMetadata(null, it) }
    override var volume: Float
    override var playbackRate: Float
    override var loop: Boolean
    override var paused: Boolean
    /**
     * Cleared on each track change so that the next onLoadingChanged(false) reports onMediaLoaded
     * once for the new media.
     */
    private var mediaLoaded = false
    /**
     * Position in whole seconds captured when a seek starts. Zero means no start was recorded.
     */
    private var seekTime: Long = 0

    init {
        // The branch decides which listener family the player will call. A SimpleExoPlayer
        // delivers the EventTime overloads, and the other path delivers the plain Player and Audio
        // overloads.
        val simplePlayer = player is SimpleExoPlayer
        if (simplePlayer) {
            player.let {
                it as SimpleExoPlayer
                it.addAnalyticsListener(this)
                it.addMetadataOutput(metaDataListener)
            }
        } else {
            player.apply {
                addListener(this@ExoPlayerDataCollector)
                metadataComponent?.addMetadataOutput(metaDataListener)
                audioComponent?.addAudioListener(this@ExoPlayerDataCollector)
            }
        }

        // A player without an audio component starts with volume 0f, which makes muted report
        // true.
        volume = if (simplePlayer) (player as SimpleExoPlayer).volume else player.audioComponent?.volume ?: 0f
        playbackRate = player.playbackParameters.speed
        loop = player.repeatMode != Player.REPEAT_MODE_OFF
        // Paused is true unless the player both wants to play and is in STATE_READY. Buffering
        // while playWhenReady is true also counts as paused.
        paused = !(player.playWhenReady && player.playbackState == Player.STATE_READY)
    }

    /**
     * The player reports milliseconds and this converts them to seconds; an unknown duration, or a
     * player that has been released, gives C.TIME_UNSET instead.
     */
    override val duration: Long
        get() = playerRef.get()?.run { if (duration == C.TIME_UNSET) C.TIME_UNSET else TimeUnit.MILLISECONDS.toSeconds(duration) }
                ?: C.TIME_UNSET

    /**
     * Exact comparison, so only a volume of exactly 0f counts as muted.
     */
    override val muted: Boolean
        get() = volume == 0f

    /**
     * Truncates to whole seconds: 1999 ms becomes 1. A missing player reads as 0.
     */
    override val currentTime: Long
        get() = TimeUnit.MILLISECONDS.toSeconds(playerRef.get()?.currentPosition ?: 0)

    /**
     * Relies on the declaration order of PlayerState, so reordering that enum changes the reported
     * numbers.
     */
    override val readyState: Int
        get() = playerState.ordinal

    /**
     * The callback hears onPlayerReleased before listeners are removed. Removal uses the same
     * branch as registration, so each player type loses exactly the listeners it was given.
     */
    override fun release() {
        callback?.onPlayerReleased()
        playerRef.get()?.let {
            if (it is SimpleExoPlayer) {
                it.removeAnalyticsListener(this)
                it.removeMetadataOutput(metaDataListener)
            } else it.apply {
                removeListener(this@ExoPlayerDataCollector)
                metadataComponent?.removeMetadataOutput(metaDataListener)
                audioComponent?.removeAudioListener(this@ExoPlayerDataCollector)
            }
        }
        playerRef.clear()
        // Goes through the setter, which fires nothing for null.
        callback = null
    }

    override fun onVolumeChanged(eventTime: AnalyticsListener.EventTime?, volume: Float) {
        onVolumeChanged(volume)
    }

    override fun onVolumeChanged(volume: Float) {
        Logger.instance.debug("[ExoPlayer-Event]: Volume changed")
        this.volume = volume
    }

    override fun onPlayerStateChanged(eventTime: AnalyticsListener.EventTime?, playWhenReady: Boolean, playbackState: Int) {
        onPlayerStateChanged(playWhenReady, playbackState)
    }

    /**
     * The ready check runs before playEnabled is updated, so onPlayerReady fires only when
     * playWhenReady did not change in this event. Trace from playEnabled=false: (true, BUFFERING)
     * sets BUFFERING and fires onPlayClicked. Then (true, READY) sets PLAYING and fires
     * onPlayerReady and onPlaying. Then (false, READY) sets PAUSED and fires onPauseClicked.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        paused = !(playWhenReady && playbackState == Player.STATE_READY)
        val lastState = playerState
        playerState = when (playbackState) {
            Player.STATE_READY -> if (playWhenReady) PlayerState.PLAYING else PlayerState.PAUSED
            Player.STATE_BUFFERING -> PlayerState.BUFFERING
            Player.STATE_ENDED -> PlayerState.ENDED
            else -> PlayerState.IDLE
        }

        if (playbackState == Player.STATE_READY && playWhenReady == playEnabled) {
            callback?.onPlayerReady()
            Logger.instance.debug("[ExoPlayer-Event]: Player ready")
        }

        if (playEnabled != playWhenReady) {
            if (playWhenReady) {
                callback?.onPlayClicked()
                Logger.instance.debug("[ExoPlayer-Event]: Play clicked")
            } else {
                // A pause that arrives while the state is still INIT is the player's starting
                // value rather than a user action, so no pause event is sent.
                if (lastState != PlayerState.INIT) {
                    callback?.onPauseClicked()
                    Logger.instance.debug("[ExoPlayer-Event]: Pause clicked")
                } else {
                    Logger.instance.debug("[ExoPlayer-Event]: initially set to Paused")
                }
            }
        }
        // Completion and playing are reported only while playWhenReady is true. An end reached
        // while paused fires no onPlaybackComplete.
        if (playWhenReady) {
            when (playbackState) {
                Player.STATE_BUFFERING -> Logger.instance.debug("[ExoPlayer-Event]: Player buffering")
                Player.STATE_ENDED -> {
                    callback?.onPlaybackComplete()
                    Logger.instance.debug("[ExoPlayer-Event]: Playback completed")
                }
                Player.STATE_READY -> {
                    callback?.onPlaying()
                    Logger.instance.debug("[ExoPlayer-Event]: Playing")
                }
                else -> Logger.instance.debug("[ExoPlayer-Event]: Player idle")
            }
        }
        // Updated last, because every check above needs the previous value.
        playEnabled = playWhenReady
    }

    override fun onTracksChanged(eventTime: AnalyticsListener.EventTime?, trackGroups: TrackGroupArray?, trackSelections: TrackSelectionArray?) {
        onTracksChanged(trackGroups, trackSelections)
    }

    override fun onTracksChanged(trackGroups: TrackGroupArray?, trackSelections: TrackSelectionArray?) {
        Logger.instance.debug("[ExoPlayer-Event]: Track changed")
        // Reset happens on the player's thread before the background scan, so a later
        // loading-stopped event reports onMediaLoaded again.
        mediaLoaded = false

        // Reports the metadata of the first track format that carries any
        Thread {
            trackGroups?.apply {
                for (i in 0 until length) {
                    get(i)?.let {
                        for (j in 0 until it.length) {
                            it.getFormat(j)?.metadata?.let { metadata ->
                                Logger.instance.debug("[ExoPlayer-Event]: got metadata: $metadata")
                                callback?.onMetadataUpdate(readMetadata(metadata))

                                // Leaves the whole thread body, so later formats are not read even
                                // if they also carry metadata.
                                return@Thread
                            }
                        }
                    }
                }
            }
        }.start()
    }

    override fun onTimelineChanged(eventTime: AnalyticsListener.EventTime?, reason: Int) {
        // The analytics event has no manifest, so null is passed. The handler only logs.
        onTimelineChanged(eventTime?.timeline, null, reason)
    }

    override fun onTimelineChanged(timeline: Timeline?, manifest: Any?, reason: Int) {
        Logger.instance.debug("[ExoPlayer-Event]: Timeline changed")
    }

    override fun onSeekStarted(eventTime: AnalyticsListener.EventTime?) {
        // Stored in seconds, the same unit onSeekProcessed reads back.
        seekTime = currentTime
        Logger.instance.debug("[ExoPlayer-Event]: seek started")
    }

    override fun onSeekProcessed(eventTime: AnalyticsListener.EventTime?) {
        onSeekProcessed()
    }

    override fun onSeekProcessed() {
        // A seek that started at second 0 looks like no recorded start and is reported with null
        // as the origin. Resetting to 0 afterwards stops a later seek, whose start was never
        // recorded, from reusing this value.
        callback?.onSeeked(if (seekTime == 0L) null else seekTime, currentTime)
        seekTime = 0
        Logger.instance.debug("[ExoPlayer-Event]: Seek processed")
    }

    override fun onPlaybackParametersChanged(eventTime: AnalyticsListener.EventTime?, playbackParameters: PlaybackParameters?) {
        onPlaybackParametersChanged(playbackParameters)
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters?) {
        // A null parameter set keeps the previous rate, yet the callback still fires with that
        // unchanged value.
        playbackRate = playbackParameters?.speed ?: playbackRate
        callback?.onPlaybackRateChanged(playbackRate)
        Logger.instance.debug("[ExoPlayer-Event]: Playback parameters changed")
    }

    override fun onRepeatModeChanged(eventTime: AnalyticsListener.EventTime?, repeatMode: Int) {
        onRepeatModeChanged(repeatMode)
    }

    override fun onRepeatModeChanged(repeatMode: Int) {
        // Any mode other than off, whether one item or all, counts as looping.
        loop = repeatMode != Player.REPEAT_MODE_OFF
        Logger.instance.debug("[ExoPlayer-Event]: Repeat mode changed")
    }

    override fun onLoadingChanged(eventTime: AnalyticsListener.EventTime?, isLoading: Boolean) {
        onLoadingChanged(isLoading)
    }

    override fun onLoadingChanged(isLoading: Boolean) {
        playerRef.get()?.let {
            // This local holds one reading of the position in seconds for the callbacks below. The
            // first check re-reads the property through this.currentTime.
            val currentTime = currentTime
            // bufferedPosition is in milliseconds, so it is compared in seconds with currentTime.
            if (isLoading && TimeUnit.MILLISECONDS.toSeconds(it.bufferedPosition) >= this.currentTime) {
                callback?.onReadyToPlayAt(currentTime)
            }
            // Reported once per track change: mediaLoaded stays true until onTracksChanged clears
            // it.
            if (!isLoading && !mediaLoaded) {
                callback?.onMediaLoaded()
                mediaLoaded = true
            }
            if (!isLoading) {
                // bufferedPosition is passed on in milliseconds, and compared in seconds with the
                // local currentTime.
                if (TimeUnit.MILLISECONDS.toSeconds(it.bufferedPosition) > currentTime) {
                    // Example: bufferedPosition 12500 ms is 12 s, which is more than a currentTime
                    // of 10, so the callback receives 12500.
                    callback?.onReadyToPlayThrough(it.bufferedPosition)
                }
            }
        }
        Logger.instance.debug("[ExoPlayer-Event]: Player loading data: $isLoading")
    }

    override fun onPlayerError(eventTime: AnalyticsListener.EventTime?, error: ExoPlaybackException?) {
        onPlayerError(error)
    }

    /**
     * Only the state changes; no callback event is sent for errors.
     */
    override fun onPlayerError(error: ExoPlaybackException?) {
        playerState = PlayerState.ERROR
        Logger.instance.debug("[ExoPlayer-Event]: Error in Exoplayer playback", error)
    }

    override fun onMetadata(eventTime: AnalyticsListener.EventTime?, metadata: Metadata?) {
        Logger.instance.debug("[ExoPlayer-Event]: Got metadata: $metadata")
        metadata?.let {
            // Parsing and the callback run on a new thread per event, so two metadata events may
            // reach the callback in either order.
            Thread {
                callback?.onMetadataUpdate(readMetadata(it))
            }.start()
        }
    }

    /**
     * These overrides satisfy the listener interfaces; the events are ignored.
     */
    override fun onPositionDiscontinuity(reason: Int) {
        // Do nothing
    }

    override fun onPositionDiscontinuity(eventTime: AnalyticsListener.EventTime?, reason: Int) {
        // do nothing
    }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
        // do nothing
    }

    override fun onShuffleModeChanged(eventTime: AnalyticsListener.EventTime?, shuffleModeEnabled: Boolean) {
        // do nothing
    }

    override fun onLoadCanceled(eventTime: AnalyticsListener.EventTime?, loadEventInfo: MediaSourceEventListener.LoadEventInfo?, mediaLoadData: MediaSourceEventListener.MediaLoadData?) {
        // do nothing
    }

    override fun onLoadCompleted(eventTime: AnalyticsListener.EventTime?, loadEventInfo: MediaSourceEventListener.LoadEventInfo?, mediaLoadData: MediaSourceEventListener.MediaLoadData?) {
        // do nothing
    }

    override fun onLoadError(eventTime: AnalyticsListener.EventTime?, loadEventInfo: MediaSourceEventListener.LoadEventInfo?, mediaLoadData: MediaSourceEventListener.MediaLoadData?, error: IOException?, wasCanceled: Boolean) {
        // do nothing
    }

    override fun onLoadStarted(eventTime: AnalyticsListener.EventTime?, loadEventInfo: MediaSourceEventListener.LoadEventInfo?, mediaLoadData: MediaSourceEventListener.MediaLoadData?) {
        // do nothing
    }

    override fun onDrmKeysLoaded(eventTime: AnalyticsListener.EventTime?) {
        // do nothing
    }

    override fun onDownstreamFormatChanged(eventTime: AnalyticsListener.EventTime?, mediaLoadData: MediaSourceEventListener.MediaLoadData?) {
        // do nothing
    }

    override fun onUpstreamDiscarded(eventTime: AnalyticsListener.EventTime?, mediaLoadData: MediaSourceEventListener.MediaLoadData?) {
        // do nothing
    }

    override fun onMediaPeriodCreated(eventTime: AnalyticsListener.EventTime?) {
        // do nothing
    }

    override fun onMediaPeriodReleased(eventTime: AnalyticsListener.EventTime?) {
        // do nothing
    }

    override fun onReadingStarted(eventTime: AnalyticsListener.EventTime?) {
        // do nothing
    }

    override fun onBandwidthEstimate(eventTime: AnalyticsListener.EventTime?, totalLoadTimeMs: Int, totalBytesLoaded: Long, bitrateEstimate: Long) {
        // do nothing
    }

    override fun onSurfaceSizeChanged(eventTime: AnalyticsListener.EventTime?, width: Int, height: Int) {
        // do nothing
    }

    override fun onDecoderDisabled(eventTime: AnalyticsListener.EventTime?, trackType: Int, decoderCounters: DecoderCounters?) {
        // do nothing
    }

    override fun onDecoderEnabled(eventTime: AnalyticsListener.EventTime?, trackType: Int, decoderCounters: DecoderCounters?) {
        // do nothing
    }

    override fun onDecoderInitialized(eventTime: AnalyticsListener.EventTime?, trackType: Int, decoderName: String?, initializationDurationMs: Long) {
        // do nothing
    }

    override fun onDecoderInputFormatChanged(eventTime: AnalyticsListener.EventTime?, trackType: Int, format: Format?) {
        // do nothing
    }

    override fun onAudioAttributesChanged(eventTime: AnalyticsListener.EventTime?, audioAttributes: AudioAttributes?) {
        // do nothing
    }

    override fun onAudioAttributesChanged(audioAttributes: AudioAttributes?) {
        // do nothing
    }

    override fun onAudioSessionId(eventTime: AnalyticsListener.EventTime?, audioSessionId: Int) {
        // do nothing
    }

    override fun onAudioSessionId(audioSessionId: Int) {
        // do nothing
    }

    override fun onAudioUnderrun(eventTime: AnalyticsListener.EventTime?, bufferSize: Int, bufferSizeMs: Long, elapsedSinceLastFeedMs: Long) {
        // do nothing
    }

    override fun onDroppedVideoFrames(eventTime: AnalyticsListener.EventTime?, droppedFrames: Int, elapsedMs: Long) {
        // do nothing
    }

    override fun onVideoSizeChanged(eventTime: AnalyticsListener.EventTime?, width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
        // do nothing
    }

    override fun onRenderedFirstFrame(eventTime: AnalyticsListener.EventTime?, surface: Surface?) {
        // do nothing
    }

    override fun onDrmKeysRemoved(eventTime: AnalyticsListener.EventTime?) {
        // do nothing
    }

    override fun onDrmKeysRestored(eventTime: AnalyticsListener.EventTime?) {
        // do nothing
    }

    override fun onDrmSessionAcquired(eventTime: AnalyticsListener.EventTime?) {
        // do nothing
    }

    override fun onDrmSessionManagerError(eventTime: AnalyticsListener.EventTime?, error: Exception?) {
        // do nothing
    }

    override fun onDrmSessionReleased(eventTime: AnalyticsListener.EventTime?) {
        // do nothing
    }

    /**
     * readMetadata depends only on its argument and uses no instance state, so both the track scan
     * and the metadata output can call it from background threads.
     */
    companion object {

        /** Maps ID3 text/URL frames and ICY info entries onto a [MediaData]. */
        internal fun readMetadata(metadata: Metadata): MediaData {
            var title: String? = null
            var album: String? = null
            var composer: String? = null
            var lyricist: String? = null
            var stationName: String? = null
            var duration: Long? = null
            var artist: String? = null
            var publisher: String? = null
            var trackNumber: Int? = null
            var publisherUrl: String? = null
            var url: String? = null
            var fileType: String? = null
            // Entries are read in order, and a later entry of the same kind overwrites an earlier
            // value.
            for (i in 0 until metadata.length()) {
                val m = metadata[i]
                Logger.instance.debug("[Meta-Data]: $m")
                if (m is Id3Frame) {
                    Logger.instance.debug("[Meta-Data]: ${m.id}: ${m.javaClass}")
                    if (m is TextInformationFrame) {
                        // Frame values are stored as strings, except for length and track number.
                        // Those parse to null when malformed: TRCK "3/12" gives no track number.
                        when (m.id) {
                            "TIT2" -> title = m.value
                            "TCOM" -> composer = m.value
                            "TEXT" -> lyricist = m.value
                            "TPE1" -> artist = m.value
                            "TALB" -> album = m.value
                            "TLEN" -> duration = m.value.toLongOrNull()
                            "TRSN" -> stationName = m.value
                            "TPUB" -> publisher = m.value
                            "TRCK" -> trackNumber = m.value.toIntOrNull()
                            "TFLT" -> fileType = m.value
                            "WPUB" -> publisherUrl = m.value
                        }
                    } else if (m is UrlLinkFrame) {
                        // WPUB can come either as a text frame or as a URL frame, and both fill
                        // publisherUrl.
                        when (m.id) {
                            "WPUB" -> publisherUrl = m.url
                        }
                    }
                } else if (m is IcyHeaders) {
                    Logger.instance.debug("[Meta-Data]: Icy header: $m")
                } else if (m is IcyInfo) {
                    Logger.instance.debug("[Meta-Data]: Icy info: $m")
                    // An IcyInfo entry overwrites title and url, even with null, whatever the ID3
                    // frames set before it.
                    title = m.title
                    url = m.url
                }
            }
            // When there is no TPE1 artist, the TEXT lyricist is used, and failing that the composer.
            if (artist == null) {
                artist = lyricist ?: composer
            }
            // An episode is built only when both title and track number are known. A station
            // carries only its name from the metadata, with fixed values for its other fields.
            // TLEN is read as milliseconds and kept only when positive: "183500" becomes 183
            // seconds.
            return MediaData(
                    artist,
                    title,
                    publisher,
                    publisherUrl,
                    null,
                    album?.let { MediaSeries(it) },
                    null,
                    if (title != null && trackNumber != null) MediaEpisode(title, trackNumber, MediaEpisode.EpisodeType.Serial) else null,
                    stationName?.let { MediaStation(it, "", 0f, "", MediaStation.StationType.Internet, "", null) },
                    emptyList(),
                    duration?.takeIf { it > 0 }?.let { TimeUnit.MILLISECONDS.toSeconds(it) },
                    url,
                    null,
                    fileType
            )
        }
    }
}
