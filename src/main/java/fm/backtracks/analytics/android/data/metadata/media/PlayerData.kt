package fm.backtracks.analytics.android.data.metadata.media

import fm.backtracks.analytics.android.data.MapConvertible
import fm.backtracks.analytics.android.data.MetaData

/**
 * Represents the current state of a media player
 * @property playbackRate - Float describing the playback rate (e.g "1" for 100%)
 * @property volume - Float describing the gain/volume (e.g "0.1" for 10%)
 * @property muted - Boolean describing if the player is muted
 * @property loop - Boolean describing if the player will loop
 * @property paused - Boolean describing if the player is paused
 * @property currentTime - Long describing the time from the start of the current track in milliseconds
 * @property readyState - Int describing the readiness of the player.
 * Follows the HTMLMediaElement readyState guidelines.
 * 0 - HAVE_NOTHING - no information regarding the media is available.
 * 1 - HAVE_METADATA - Enough of the media resource has been retrieved that the metadata attributes are initialized. Seeking will no longer raise an exception.
 * 2 - HAVE_CURRENT_DATA - Data for the current playback position is available, but not enough data is available that the player can advance the playback position in the direction of playback at all. This state is typically entered immediately after seeking, or when the media has reached the end.
 * 3 - HAVE_FUTURE_DATA - Data for the current playback position as well as for at least a little more playback time is available (in other words, at least two frames of video, for example). Alternatively, the end of the media has been reached.
 * 4 - HAVE_ENOUGH_DATA - Enough data is available—and the download rate is high enough—that the player can play the media up to its end without having to stop for further buffering of content.
 * */
open class PlayerData(
    val playbackRate: Float,
    val volume: Float,
    val muted: Boolean,
    val loop: Boolean,
    val paused: Boolean,
    val currentTime: Long,
    val readyState: Int,
): MapConvertible, MetaData {

    /**
     * Written out by hand because this is an open class, not a data class, and has no generated
     * toString.
     */
    override fun toString(): String {
        return "PlayerData(playbackRate=$playbackRate, volume=$volume, muted=$muted, loop=$loop, paused=$paused, currentTime=$currentTime, readyState=$readyState)"
    }
}
