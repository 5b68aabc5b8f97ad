// Stand-in for ExoPlayer 2's MediaSourceEventListener, written for this project because the library is not served here.
package com.google.android.exoplayer2.source;

/** Only the nested data types are needed here. */
public interface MediaSourceEventListener {
    final class LoadEventInfo {}

    final class MediaLoadData {}
}
