/*
 * Defines the contract that a player binding implements so analytics can read playback state and
 * receive player events. A binding reports lifecycle events through the nullable callback property
 * and exposes current values, such as time, rate and volume, as read-only properties. Three
 * accessors have default getters that throw NotImplementedError, so only the hook or override
 * helper that a binding overrides can be used.
 */
package fm.backtracks.analytics.android.tracker.binding

import android.media.MediaPlayer.OnBufferingUpdateListener
import android.media.MediaPlayer.OnCompletionListener
import android.media.MediaPlayer.OnErrorListener
import android.media.MediaPlayer.OnInfoListener
import android.media.MediaPlayer.OnPreparedListener
import android.media.MediaPlayer.OnSeekCompleteListener

import androidx.annotation.Keep
import androidx.media2.player.MediaPlayer.PlayerCallback

import fm.backtracks.analytics.android.data.metadata.media.MediaData

import kotlin.NotImplementedError

interface PlayerDataCollector {
    @Keep
    interface DataCollectorCallback {
        fun onMetadataUpdate(mediaData: MediaData)
        fun onPlayerInit()
        fun onPlayerReady()
        fun onPlayClicked()
        fun onPauseClicked()
        fun onPlaying()
        fun onPlaybackComplete()
        fun onPlayerReleased()
        /**
         * The start position is nullable, so a seek can be reported even when the position before
         * it is unknown.
         */
        fun onSeeked(from: Long?, to: Long)
        fun onPlaybackRateChanged(rate: Float)
        fun onMediaLoaded()
        fun onReadyToPlayAt(time: Long)
        fun onReadyToPlayThrough(time: Long)
    }

    @Keep
    enum class PlayerState {
        INIT,
        IDLE,
        BUFFERING,
        PAUSED,
        PLAYING,
        ENDED,
        ERROR
    }

    @Keep
    interface PlayerDataOverrideHelper {
        fun onUpdateVolume(volume: Float)
        fun onUpdatePlaybackSpeed(speed: Float)
        fun onPlay()
        fun onPaused()
        fun onSeek()
    }

    /**
     * These setters take the standard android.media.MediaPlayer listener types, while
     * MediaPlayer2ListenerHook takes a media2 PlayerCallback instead.
     */
    @Keep
    interface MediaPlayerListenerHook {
        fun setOnBufferingUpdateListener(listener: OnBufferingUpdateListener)
        fun setOnCompletionListener(listener: OnCompletionListener)
        fun setOnInfoListener(listener: OnInfoListener)
        fun setOnPreparedListener(listener: OnPreparedListener)
        fun setOnSeekCompleteListener(listener: OnSeekCompleteListener)
        fun setOnErrorListener(listener: OnErrorListener)
    }

    @Keep
    interface MediaPlayer2ListenerHook {
        fun setPlayerCallback(callback: PlayerCallback)
    }

    /**
     * The default getter throws on every access, so a binding must override this getter before
     * callers can use it.
     */
    val playerDataOverrideHelper: PlayerDataOverrideHelper get() {
        throw NotImplementedError("This is only available for 'android.media.MediaPlayer' and 'androidx.media2.MediaPlayer' Binding.")
    }

    val mediaPlayerHook: MediaPlayerListenerHook get() {
        throw NotImplementedError("This is only available for 'android.media.MediaPlayer' Binding.")
    }

    val mediaPlayer2Hook: MediaPlayer2ListenerHook get() {
        throw NotImplementedError("This is only available for 'androidx.media2.MediaPlayer' Binding.")
    }

    val playbackRate: Float
    val volume: Float
    val muted: Boolean
    val loop: Boolean
    val paused: Boolean
    val currentTime: Long
    val readyState: Int
    val duration: Long
    fun release()
    /**
     * Nullable and mutable; while it is null, events have no receiver.
     */
    var callback: DataCollectorCallback?
}
