// Stand-in for ExoPlayer 2's Timeline, written for this project because the library is not served here.
package com.google.android.exoplayer2;

public class Timeline {}
