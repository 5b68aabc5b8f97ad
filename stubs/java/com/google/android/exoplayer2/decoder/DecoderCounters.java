// Stand-in for ExoPlayer 2's DecoderCounters, written for this project because the library is not served here.
package com.google.android.exoplayer2.decoder;

public final class DecoderCounters {}
