// Stand-in for ExoPlayer 2's IcyInfo, written for this project because the library is not served here.
package com.google.android.exoplayer2.metadata.icy;

import com.google.android.exoplayer2.metadata.Metadata;

/** In-stream Shoutcast (ICY) info; either value may be null. */
public final class IcyInfo implements Metadata.Entry {
    /**
     * This does not override equals, unlike ExoPlayer's IcyInfo.
     */
    public final String title;
    public final String url;

    public IcyInfo(String title, String url) {
        this.title = title;
        this.url = url;
    }

    @Override
    public String toString() {
        return "ICY: title=" + title + ", url=" + url;
    }
}
