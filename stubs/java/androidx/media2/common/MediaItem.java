// Stand-in for androidx.media2.common.MediaItem, written for this project because the real
// androidx.media2 library can't be had here. Holds only what the SDK calls.
package androidx.media2.common;

public class MediaItem {
    private final MediaMetadata metadata;

    /** @param metadata may be null for an item without metadata */
    public MediaItem(MediaMetadata metadata) {
        this.metadata = metadata;
    }

    /** Returns the item's metadata, or null. */
    public MediaMetadata getMetadata() {
        return metadata;
    }
}
