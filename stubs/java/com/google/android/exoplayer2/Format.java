// Stand-in for ExoPlayer 2's Format, written for this project because the library is not served here.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.metadata.Metadata;

public final class Format {
    /** Metadata carried by the track, or null. */
    public final Metadata metadata;

    public Format(Metadata metadata) {
        this.metadata = metadata;
    }
}
