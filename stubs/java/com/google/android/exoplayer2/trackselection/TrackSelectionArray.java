// Stand-in for ExoPlayer 2's TrackSelectionArray, written for this project because the library is not served here.
package com.google.android.exoplayer2.trackselection;

/**
 * No members here, unlike ExoPlayer's, which exposes length and get(index).
 */
public final class TrackSelectionArray {}
