// Stand-in for ExoPlayer 2's PlaybackParameters, written for this project because the library is not served here.
package com.google.android.exoplayer2;

/**
 * This does not override equals, unlike ExoPlayer's class, so two instances with the same speed
 * are not equal.
 */
public final class PlaybackParameters {
    public final float speed;

    public PlaybackParameters(float speed) {
        this.speed = speed;
    }

    @Override
    public String toString() {
        return "PlaybackParameters(speed=" + speed + ")";
    }
}
