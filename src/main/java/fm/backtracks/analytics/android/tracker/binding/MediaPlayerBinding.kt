package fm.backtracks.analytics.android.tracker.binding

import android.media.MediaMetadataRetriever

import androidx.annotation.Keep

import fm.backtracks.analytics.android.Analytics
import fm.backtracks.analytics.android.data.metadata.media.MediaData
import fm.backtracks.analytics.android.data.metadata.media.MediaSeries
import fm.backtracks.analytics.android.data.metadata.media.PlayerData

import java.util.concurrent.TimeUnit

/**
 * Contract between a player-specific collector and the analytics pipeline; implementations expose
 * player state, metadata and a listener hook to one Analytics instance.
 */
interface MediaPlayerBinding {
    /**
     * Releases the binding.
     */
    fun release()

    /**
     * A callback that receives the [MediaData] read for a track.
     */
    var metaDataCallback: MetadataCallback?

    /**
     * The underlying [PlayerData] to observe.
     */
    val playerData: PlayerData

    /**
     * The underlying [PlayerDataOverrideHelper] to use for customizing data reads.
     */
    val playerDataOverrideHelper: PlayerDataCollector.PlayerDataOverrideHelper

    /**
     * Additional data to track.
     */
    var additionalData: Map<String, Any>?

    /**
     * The underlying [Analytics] instance to track to.
     */
    val analytics: Analytics?

    /**
     * The underlying [PlayerDataCollector.MediaPlayerListenerHook] that is used to inject data.
     * Use case: Set a callback instead of overriding the registered [android.media.MediaPlayer] listener.
     */
    val playerListenerHook: PlayerDataCollector.MediaPlayerListenerHook

    /**
     * Set the [MediaData] to use for the data collection.
     */
    var mediaData: MediaData?

    @Keep
    interface MetadataCallback {
        fun onMetaData(mediaData: MediaData)
    }

    /**
     * Each key is the event name sent to analytics, so renaming a constant is safe but changing a
     * key string changes the tracked event.
     */
    @Keep
    enum class MediaPlayerEvents(val key: String) {
        PlayerCreated("player.created"),
        MediaBuffered("media.download"),
        PlayerReady("player.ready"),
        PlayerReleased("player.deleted"),
        MediaPlayed("media.play"),
        MediaStartedPlaying("media.playing"),
        PlaybackPaused("media.pause"),
        ReadyToPlay("media.canplay"),
        ReadyToPlayThrough("media.canplaythrough"),
        TimeUpdate("media.timeupdate"),
        MediaPlaybackCompletionUpdate("media.completionupdate"),
        MediaStreamEvent("media.stream"),
        MediaSeeked("media.seeked"),
        PlaybackRateChange("rate.change"),
        PlaybackComplete("media.ended"),
    }

    /**
     * Keep stops shrinking from renaming these constants and readMetaData, which callers reach by
     * name.
     */
    @Keep
    companion object {
        /**
         * The interval in which to perform the playback calculation.
         */
        const val PeriodicTimeIntervalMS = 1000L // 1 sec

        /**
         * Threshold in seconds for the periodic playback progress.
         */
        const val PeriodicEventIntervalThresholdSeconds = 2L

        /**
         * The duration of total played time for a streaming player event.
         */
        const val StreamingEventTargetDurationSeconds = 60L

        /**
         * Reads tags from a local file; any tag missing from the file comes back null, and the
         * album alone becomes a MediaSeries.
         */
        fun readMetaData(filePath: String): MediaData {
            // use closes the retriever even when setDataSource throws, so a bad path propagates
            // the exception without leaking the native retriever.
            return MediaMetadataRetriever().use { retriever ->
                retriever.setDataSource(filePath)
                val title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
                val duration =
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                val genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)
                val album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)
                val artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                val author =
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_AUTHOR)

                // Positional arguments, so their order must match the MediaData constructor; the
                // duration tag's milliseconds become whole seconds and a non-numeric value null.
                MediaData(
                    artist,
                    title,
                    author,
                    null,
                    null,
                    album?.let { MediaSeries(it) },
                    null,
                    null,
                    null,
                    emptyList(),
                    duration?.toLongOrNull()?.let { TimeUnit.MILLISECONDS.toSeconds(it) },
                    filePath,
                    null,
                    genre
                )
            }
        }

        // Marks an unknown time or duration
        const val TIME_UNSET = -Long.MAX_VALUE
    }
}
