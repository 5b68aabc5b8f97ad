// Stand-in for ExoPlayer 2's TextInformationFrame, written for this project because the library is not served here.
package com.google.android.exoplayer2.metadata.id3;

/** A text frame (id starting with 'T'). */
public final class TextInformationFrame extends Id3Frame {
    /**
     * This does not override equals, unlike ExoPlayer's frame.
     */
    public final String description;
    public final String value;

    public TextInformationFrame(String id, String description, String value) {
        super(id);
        this.description = description;
        this.value = value;
    }

    @Override
    public String toString() {
        return id + ": value=" + value;
    }
}
