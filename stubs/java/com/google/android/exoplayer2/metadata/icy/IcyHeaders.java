// Stand-in for ExoPlayer 2's IcyHeaders, written for this project because the library is not served here.
package com.google.android.exoplayer2.metadata.icy;

import com.google.android.exoplayer2.metadata.Metadata;

/** Shoutcast (ICY) stream headers; no header values are read here. */
public final class IcyHeaders implements Metadata.Entry {}
