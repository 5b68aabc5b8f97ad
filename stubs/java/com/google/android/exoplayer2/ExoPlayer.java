// Stand-in for ExoPlayer 2's ExoPlayer, written for this project because the library is not served here.
package com.google.android.exoplayer2;

public interface ExoPlayer extends Player {}
