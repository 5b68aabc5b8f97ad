/*
 * Builds a player-specific data collector and passes it, with the analytics instance, the metadata
 * flag and the file path, to the superclass. The framework MediaPlayer, media2 MediaPlayer and
 * ExoPlayer constructors each wrap their player in the matching collector, then delegate to the
 * primary constructor.
 */
package fm.backtracks.analytics.android.tracker.binding

import android.media.MediaPlayer

import com.google.android.exoplayer2.ExoPlayer

import fm.backtracks.analytics.android.Analytics

class MediaPlayerBindingInternal : BaseMediaPlayerBinding {
    constructor(
        analytics: Analytics,
        dataCollector: PlayerDataCollector,
        updateMetaData: Boolean,
        filePath: String?
    ) : super(analytics, dataCollector, updateMetaData, filePath)

    /**
     * With the defaults, callers can pass only the analytics instance and the player; metadata
     * updating is then off and no file path is given.
     */
    constructor(
        analytics: Analytics,
        exoPlayer: ExoPlayer,
        updateMetaData: Boolean = false,
        filePath: String? = null
    ) : this(
        analytics,
        ExoPlayerDataCollector(exoPlayer),
        updateMetaData,
        filePath
    )

    constructor(
        analytics: Analytics,
        mediaPlayer: MediaPlayer,
        updateMetaData: Boolean = false,
        filePath: String? = null
    ) : this(
        analytics,
        MediaPlayerDataCollector(
            mediaPlayer
        ),
        updateMetaData,
        filePath
    )

    constructor(
        analytics: Analytics,
        mediaPlayer: androidx.media2.player.MediaPlayer,
        updateMetaData: Boolean = false,
        filePath: String? = null
    ) : this(
        analytics,
        MediaPlayer2DataCollector(
            mediaPlayer
        ),
        updateMetaData,
        filePath
    )

    /**
     * A no-op here, so this class does nothing with the time and duration it receives.
     */
    override fun updatePlaybackProgress(currentTime: Long, duration: Long) = Unit
}
