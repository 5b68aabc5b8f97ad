// Stand-in for ExoPlayer 2's UrlLinkFrame, written for this project because the library is not served here.
package com.google.android.exoplayer2.metadata.id3;

/** A URL link frame (id starting with 'W'). */
public final class UrlLinkFrame extends Id3Frame {
    /**
     * This does not override equals, unlike ExoPlayer's frame.
     */
    public final String description;
    public final String url;

    public UrlLinkFrame(String id, String description, String url) {
        super(id);
        this.description = description;
        this.url = url;
    }

    @Override
    public String toString() {
        return id + ": url=" + url;
    }
}
