// Stand-in for ExoPlayer 2's MetadataOutput, written for this project because the library is not served here.
package com.google.android.exoplayer2.metadata;

/** Receives metadata as the player outputs it. */
public interface MetadataOutput {
    void onMetadata(Metadata metadata);
}
