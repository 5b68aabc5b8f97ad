// Stand-in for ExoPlayer 2's AudioListener, written for this project because the library is not served here.
package com.google.android.exoplayer2.audio;

/** Audio events; every method does nothing unless overridden. */
public interface AudioListener {
    default void onAudioSessionId(int audioSessionId) {}
    default void onAudioAttributesChanged(AudioAttributes audioAttributes) {}
    default void onVolumeChanged(float volume) {}
}
