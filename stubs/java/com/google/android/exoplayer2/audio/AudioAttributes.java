// Stand-in for ExoPlayer 2's AudioAttributes, written for this project because the library is not served here.
package com.google.android.exoplayer2.audio;

public final class AudioAttributes {}
