// Stand-in for ExoPlayer 2's Player, written for this project because the library is not served here.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.audio.AudioListener;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    int REPEAT_MODE_OFF = 0;
    int REPEAT_MODE_ONE = 1;
    int REPEAT_MODE_ALL = 2;

    /** Player events; every method does nothing unless overridden. */
    interface EventListener {
        default void onTimelineChanged(Timeline timeline, Object manifest, int reason) {}
        default void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {}
        default void onLoadingChanged(boolean isLoading) {}
        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {}
        default void onRepeatModeChanged(int repeatMode) {}
        default void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {}
        default void onPlayerError(ExoPlaybackException error) {}
        default void onPositionDiscontinuity(int reason) {}
        default void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}
        default void onSeekProcessed() {}
    }

    interface AudioComponent {
        void addAudioListener(AudioListener listener);
        void removeAudioListener(AudioListener listener);
        float getVolume();
    }

    interface MetadataComponent {
        void addMetadataOutput(MetadataOutput output);
        void removeMetadataOutput(MetadataOutput output);
    }

    /** Null when the player has no audio output. */
    AudioComponent getAudioComponent();

    /** Null when the player does not output metadata. */
    MetadataComponent getMetadataComponent();

    void addListener(EventListener listener);
    void removeListener(EventListener listener);

    boolean getPlayWhenReady();
    int getPlaybackState();
    int getRepeatMode();
    PlaybackParameters getPlaybackParameters();

    /** Times are in milliseconds; the duration is C.TIME_UNSET when unknown. */
    long getDuration();
    long getCurrentPosition();
    long getBufferedPosition();
}
