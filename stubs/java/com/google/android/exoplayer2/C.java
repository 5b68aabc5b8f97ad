// Stand-in for ExoPlayer 2's C, written for this project because the library is not served here.
package com.google.android.exoplayer2;

public final class C {
    /** Marks an unknown or unset time, such as the duration of a player that has nothing loaded. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private C() {}
}
