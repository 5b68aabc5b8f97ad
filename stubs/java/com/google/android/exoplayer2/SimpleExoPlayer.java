// Stand-in for ExoPlayer 2's SimpleExoPlayer, written for this project because the library is not served here.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime;
import com.google.android.exoplayer2.audio.AudioListener;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A player that plays nothing: it holds the state a real player would report and, when that state
 * is changed through its setters, notifies its listeners synchronously on the calling thread.
 * Nothing is reported when a setter leaves the value unchanged. Times are in milliseconds.
 */
public class SimpleExoPlayer implements ExoPlayer, Player.AudioComponent, Player.MetadataComponent {

    private final Set<AnalyticsListener> analyticsListeners = new CopyOnWriteArraySet<>();
    private final Set<EventListener> listeners = new CopyOnWriteArraySet<>();
    private final Set<AudioListener> audioListeners = new CopyOnWriteArraySet<>();
    private final Set<MetadataOutput> metadataOutputs = new CopyOnWriteArraySet<>();

    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private int repeatMode = REPEAT_MODE_OFF;
    private PlaybackParameters playbackParameters = new PlaybackParameters(1f);
    private float volume = 1f;
    private boolean loading;
    private long duration = C.TIME_UNSET;
    private long currentPosition;
    private long bufferedPosition;

    /**
     * ExoPlayer's own SimpleExoPlayer has no public no-argument constructor. It is built through a
     * factory or builder from a context and renderers. This stub needs nothing to build and never
     * plays anything.
     */
    public SimpleExoPlayer() {}

    public void addAnalyticsListener(AnalyticsListener listener) { analyticsListeners.add(listener); }
    public void removeAnalyticsListener(AnalyticsListener listener) { analyticsListeners.remove(listener); }
    @Override public void addListener(EventListener listener) { listeners.add(listener); }
    @Override public void removeListener(EventListener listener) { listeners.remove(listener); }
    @Override public void addAudioListener(AudioListener listener) { audioListeners.add(listener); }
    @Override public void removeAudioListener(AudioListener listener) { audioListeners.remove(listener); }
    @Override public void addMetadataOutput(MetadataOutput output) { metadataOutputs.add(output); }
    @Override public void removeMetadataOutput(MetadataOutput output) { metadataOutputs.remove(output); }

    @Override public AudioComponent getAudioComponent() { return this; }
    @Override public MetadataComponent getMetadataComponent() { return this; }

    @Override public boolean getPlayWhenReady() { return playWhenReady; }
    @Override public int getPlaybackState() { return playbackState; }
    @Override public int getRepeatMode() { return repeatMode; }
    @Override public PlaybackParameters getPlaybackParameters() { return playbackParameters; }
    @Override public float getVolume() { return volume; }
    public boolean isLoading() { return loading; }
    @Override public long getDuration() { return duration; }
    @Override public long getCurrentPosition() { return currentPosition; }
    @Override public long getBufferedPosition() { return bufferedPosition; }

    /** Fires onPlayerStateChanged. */
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            playerStateChanged();
        }
    }

    /** Moves to one of the Player.STATE_* values; fires onPlayerStateChanged. */
    public void setPlaybackState(int playbackState) {
        if (this.playbackState != playbackState) {
            this.playbackState = playbackState;
            playerStateChanged();
        }
    }

    /** Fires onSeekStarted, moves the position, then fires onSeekProcessed. */
    public void seekTo(long positionMs) {
        // This stub fires onSeekProcessed within the same call and never fires
        // onPositionDiscontinuity. In ExoPlayer the seek is handled on the playback thread,
        // listeners get onPositionDiscontinuity with the seek reason, and onSeekProcessed comes
        // later.
        EventTime eventTime = eventTime();
        analyticsListeners.forEach(l -> l.onSeekStarted(eventTime));
        currentPosition = positionMs;
        analyticsListeners.forEach(l -> l.onSeekProcessed(eventTime));
        listeners.forEach(EventListener::onSeekProcessed);
    }

    /** Fires onVolumeChanged. */
    public void setVolume(float volume) {
        if (this.volume != volume) {
            this.volume = volume;
            EventTime eventTime = eventTime();
            analyticsListeners.forEach(l -> l.onVolumeChanged(eventTime, volume));
            audioListeners.forEach(l -> l.onVolumeChanged(volume));
        }
    }

    /** Fires onPlaybackParametersChanged. */
    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        if (this.playbackParameters.speed != playbackParameters.speed) {
            this.playbackParameters = playbackParameters;
            EventTime eventTime = eventTime();
            analyticsListeners.forEach(l -> l.onPlaybackParametersChanged(eventTime, playbackParameters));
            listeners.forEach(l -> l.onPlaybackParametersChanged(playbackParameters));
        }
    }

    /** Takes one of the Player.REPEAT_MODE_* values; fires onRepeatModeChanged. */
    public void setRepeatMode(int repeatMode) {
        if (this.repeatMode != repeatMode) {
            this.repeatMode = repeatMode;
            EventTime eventTime = eventTime();
            analyticsListeners.forEach(l -> l.onRepeatModeChanged(eventTime, repeatMode));
            listeners.forEach(l -> l.onRepeatModeChanged(repeatMode));
        }
    }

    /** Fires onLoadingChanged. */
    public void setLoading(boolean loading) {
        if (this.loading != loading) {
            this.loading = loading;
            EventTime eventTime = eventTime();
            analyticsListeners.forEach(l -> l.onLoadingChanged(eventTime, loading));
            listeners.forEach(l -> l.onLoadingChanged(loading));
        }
    }

    /** Fires nothing. */
    public void setDuration(long durationMs) { duration = durationMs; }

    /** Fires nothing. */
    public void setBufferedPosition(long bufferedPositionMs) { bufferedPosition = bufferedPositionMs; }

    /** Delivers metadata as if a track carried it: fires onMetadata on outputs and analytics listeners. */
    public void outputMetadata(Metadata metadata) {
        // ExoPlayer has no such method. There, metadata reaches outputs from its metadata renderer
        // and is posted to the application thread rather than delivered inside the caller's call.
        metadataOutputs.forEach(o -> o.onMetadata(metadata));
        EventTime eventTime = eventTime();
        analyticsListeners.forEach(l -> l.onMetadata(eventTime, metadata));
    }

    private void playerStateChanged() {
        EventTime eventTime = eventTime();
        analyticsListeners.forEach(l -> l.onPlayerStateChanged(eventTime, playWhenReady, playbackState));
        listeners.forEach(l -> l.onPlayerStateChanged(playWhenReady, playbackState));
    }

    /** This player has no timeline, so events carry none. */
    private static EventTime eventTime() {
        // ExoPlayer never reports a null timeline here. When nothing is loaded it uses
        // Timeline.EMPTY.
        return new EventTime(null);
    }
}
