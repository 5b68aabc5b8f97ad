// Stand-in for ExoPlayer 2's Metadata, written for this project because the library is not served here.
package com.google.android.exoplayer2.metadata;

import java.util.List;

/** An ordered list of metadata entries. */
public final class Metadata {

    /** One piece of metadata, such as an ID3 frame. */
    public interface Entry {}

    /**
     * This does not override equals, unlike ExoPlayer's Metadata.
     */
    private final List<Entry> entries;

    public Metadata(Entry... entries) {
        this(List.of(entries));
    }

    public Metadata(List<? extends Entry> entries) {
        this.entries = List.copyOf(entries);
    }

    public int length() {
        return entries.size();
    }

    public Entry get(int index) {
        return entries.get(index);
    }

    @Override
    public String toString() {
        return "Metadata" + entries;
    }
}
