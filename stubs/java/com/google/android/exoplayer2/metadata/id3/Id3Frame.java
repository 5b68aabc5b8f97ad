// Stand-in for ExoPlayer 2's Id3Frame, written for this project because the library is not served here.
package com.google.android.exoplayer2.metadata.id3;

import com.google.android.exoplayer2.metadata.Metadata;

/** An ID3 frame, identified by its frame id, for example "TIT2". */
public abstract class Id3Frame implements Metadata.Entry {
    public final String id;

    protected Id3Frame(String id) {
        this.id = id;
    }
}
