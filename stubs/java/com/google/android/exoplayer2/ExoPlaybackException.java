// Stand-in for ExoPlayer 2's ExoPlaybackException, written for this project because the library is not served here.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
    public ExoPlaybackException(String message) {
        super(message);
    }
}
