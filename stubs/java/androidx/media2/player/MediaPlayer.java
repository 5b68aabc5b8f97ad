// Stand-in for androidx.media2.player.MediaPlayer, written for this project because the real
// androidx.media2 library can't be had here. A plain in-memory player: it decodes nothing, it keeps
// the state the SDK reads and tells registered callbacks, on their executors, about each change.
package androidx.media2.player;

import android.content.Context;
import androidx.media2.common.MediaItem;
import androidx.media2.common.MediaMetadata;
import androidx.media2.common.SessionPlayer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

public class MediaPlayer extends SessionPlayer {

    public abstract static class PlayerCallback extends SessionPlayer.PlayerCallback {
        public void onTimedMetaDataAvailable(MediaPlayer mp, MediaItem item, TimedMetaData data) {}

        public void onError(MediaPlayer mp, MediaItem item, int what, int extra) {}

        public void onInfo(MediaPlayer mp, MediaItem item, int what, int extra) {}
    }

    private final Map<PlayerCallback, Executor> callbacks = new LinkedHashMap<>();
    private volatile int playerState = PLAYER_STATE_IDLE;
    private volatile long currentPosition;
    private volatile long bufferedPosition;
    private volatile long duration;
    private volatile float playbackSpeed = 1f;
    private volatile float playerVolume = 1f;
    private volatile int repeatMode = REPEAT_MODE_NONE;
    private volatile MediaItem currentMediaItem;

    /**
     * The context is ignored; the real MediaPlayer uses it to set up playback.
     */
    public MediaPlayer(Context context) {}

    public void registerPlayerCallback(Executor executor, PlayerCallback callback) {
        synchronized (callbacks) {
            callbacks.put(callback, executor);
        }
    }

    public void unregisterPlayerCallback(PlayerCallback callback) {
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    @Override public long getCurrentPosition() { return currentPosition; }
    @Override public long getBufferedPosition() { return bufferedPosition; }
    @Override public long getDuration() { return duration; }
    public int getPlayerState() { return playerState; }
    public float getPlaybackSpeed() { return playbackSpeed; }
    public float getPlayerVolume() { return playerVolume; }
    public int getRepeatMode() { return repeatMode; }

    /** Makes item current at position 0, nothing buffered; duration comes from its METADATA_KEY_DURATION (else 0). */
    public void setMediaItem(MediaItem item) {
        if (item == null) throw new IllegalArgumentException("item must not be null");
        MediaMetadata metadata = item.getMetadata();
        duration = metadata == null ? 0 : metadata.getLong(MediaMetadata.METADATA_KEY_DURATION);
        currentPosition = 0;
        bufferedPosition = 0;
        currentMediaItem = item;
        dispatch(cb -> cb.onCurrentMediaItemChanged(this, item));
    }

    /**
     * This takes effect at once and returns nothing. The real play() returns a ListenableFuture
     * and completes asynchronously.
     */
    public void play() {
        changeState(PLAYER_STATE_PLAYING);
    }

    public void pause() {
        changeState(PLAYER_STATE_PAUSED);
    }

    public void seekTo(long positionMs) {
        currentPosition = positionMs;
        dispatch(cb -> cb.onSeekCompleted(this, positionMs));
    }

    public void setPlaybackSpeed(float speed) {
        playbackSpeed = speed;
        dispatch(cb -> cb.onPlaybackSpeedChanged(this, speed));
    }

    /** Stored only; no callback. */
    public void setPlayerVolume(float volume) {
        playerVolume = volume;
    }

    /** Stored only; no callback. */
    public void setRepeatMode(int mode) {
        repeatMode = mode;
    }

    /** Simulates buffering progress: sets the buffered end (ms), then reports the BUFFERING_STATE_* state. */
    public void setBufferingState(int state, long bufferedPositionMs) {
        MediaItem item = requireItem();
        bufferedPosition = bufferedPositionMs;
        dispatch(cb -> cb.onBufferingStateChanged(this, item, state));
    }

    /** Simulates reaching the end: position becomes the duration, state PAUSED (not announced), then onPlaybackCompleted. */
    public void completePlayback() {
        currentPosition = duration;
        playerState = PLAYER_STATE_PAUSED;
        dispatch(cb -> cb.onPlaybackCompleted(this));
    }

    /** Simulates timed metadata (e.g. ID3 bytes) found in the stream. */
    public void deliverTimedMetaData(byte[] data) {
        MediaItem item = requireItem();
        TimedMetaData timed = new TimedMetaData(data);
        dispatch(cb -> cb.onTimedMetaDataAvailable(this, item, timed));
    }

    public void deliverInfo(int what, int extra) {
        MediaItem item = requireItem();
        dispatch(cb -> cb.onInfo(this, item, what, extra));
    }

    /** Moves to PLAYER_STATE_ERROR (announced), then reports onError. */
    public void deliverError(int what, int extra) {
        MediaItem item = requireItem();
        changeState(PLAYER_STATE_ERROR);
        dispatch(cb -> cb.onError(this, item, what, extra));
    }

    private void changeState(int state) {
        if (playerState == state) return;
        playerState = state;
        dispatch(cb -> cb.onPlayerStateChanged(this, state));
    }

    private MediaItem requireItem() {
        MediaItem item = currentMediaItem;
        if (item == null) throw new IllegalStateException("no media item set");
        return item;
    }

    private void dispatch(Consumer<PlayerCallback> event) {
        List<Map.Entry<PlayerCallback, Executor>> targets;
        synchronized (callbacks) {
            targets = new ArrayList<>(callbacks.entrySet());
        }
        for (Map.Entry<PlayerCallback, Executor> target : targets) {
            PlayerCallback cb = target.getKey();
            target.getValue().execute(() -> event.accept(cb));
        }
    }
}
