// Stand-in for androidx.media2.common.SessionPlayer, written for this project because the real
// androidx.media2 library can't be had here. Holds only what the SDK calls or overrides.
package androidx.media2.common;

/**
 * Declares only three of the library's abstract methods, so subclasses here need fewer overrides.
 */
public abstract class SessionPlayer {
    public static final int PLAYER_STATE_IDLE = 0;
    public static final int PLAYER_STATE_PAUSED = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_ERROR = 3;

    public static final int BUFFERING_STATE_BUFFERING_AND_PLAYABLE = 1;
    public static final int BUFFERING_STATE_BUFFERING_AND_STARVED = 2;
    public static final int BUFFERING_STATE_COMPLETE = 3;

    public static final int REPEAT_MODE_NONE = 0;

    /** Current playback position in milliseconds. */
    public abstract long getCurrentPosition();

    /** End of the buffered range in milliseconds. */
    public abstract long getBufferedPosition();

    /** Duration of the current item in milliseconds. */
    public abstract long getDuration();

    public abstract static class PlayerCallback {
        public void onPlayerStateChanged(SessionPlayer player, int playerState) {}

        public void onBufferingStateChanged(SessionPlayer player, MediaItem item, int buffState) {}

        public void onPlaybackSpeedChanged(SessionPlayer player, float playbackSpeed) {}

        public void onSeekCompleted(SessionPlayer player, long position) {}

        public void onCurrentMediaItemChanged(SessionPlayer player, MediaItem item) {}

        public void onPlaybackCompleted(SessionPlayer player) {}
    }
}
