/*
 * Declares the public analytics API: configuration, user id and location tracking, tracker
 * management, player bindings and event tracking. trackEvent takes a MediaPlayerBinding, so one is
 * created with createBinding before events are tracked for a player.
 */
package fm.backtracks.analytics.android

import android.location.Location
import android.media.MediaPlayer

import androidx.annotation.Keep

import com.google.android.exoplayer2.ExoPlayer

import fm.backtracks.analytics.android.tracker.Tracker
import fm.backtracks.analytics.android.tracker.binding.MediaPlayerBinding

@Keep
interface Analytics {
    var configuration: Configuration

    fun setUserId(id: String?)
    fun setAutoLocationTrackingEnabled(enabled: Boolean)
    fun onLocationChanged(location: Location)

    fun addTracker(tracker: Tracker): Boolean
    fun removeTracker(tracker: Tracker): Boolean
    fun findTracker(id: String): Tracker?

    fun createBinding(
        exoPlayer: ExoPlayer,
        updateMetaData: Boolean,
        filePath: String?,
    ): MediaPlayerBinding
    /**
     * The overloads differ only by player type: ExoPlayer, the platform MediaPlayer and the
     * androidx media2 MediaPlayer.
     */
    fun createBinding(
        mediaPlayer: MediaPlayer,
        updateMetaData: Boolean,
        filePath: String?,
    ): MediaPlayerBinding
    fun createBinding(
        mediaPlayer: androidx.media2.player.MediaPlayer,
        updateMetaData: Boolean,
        filePath: String?,
    ): MediaPlayerBinding

    fun trackEvent(
        name: String,
        binding: MediaPlayerBinding,
        customProperties: Map<String, Any?>?,
    )

    fun onLocationPermissionReceived()
    fun cleanup()
}
