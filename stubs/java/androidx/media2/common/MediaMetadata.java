// Stand-in for androidx.media2.common.MediaMetadata, written for this project because the real
// androidx.media2 library can't be had here. Holds only what the SDK calls, plus a Builder so
// callers can make one.
package androidx.media2.common;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class MediaMetadata {
    public static final String METADATA_KEY_MEDIA_ID = "android.media.metadata.MEDIA_ID";
    public static final String METADATA_KEY_DURATION = "android.media.metadata.DURATION";
    public static final String METADATA_KEY_DISPLAY_TITLE = "android.media.metadata.DISPLAY_TITLE";
    public static final String METADATA_KEY_TITLE = "android.media.metadata.TITLE";
    public static final String METADATA_KEY_ALBUM = "android.media.metadata.ALBUM";
    public static final String METADATA_KEY_AUTHOR = "android.media.metadata.AUTHOR";
    public static final String METADATA_KEY_ARTIST = "android.media.metadata.ARTIST";
    public static final String METADATA_KEY_GENRE = "android.media.metadata.GENRE";
    public static final String METADATA_KEY_MEDIA_URI = "android.media.metadata.MEDIA_URI";

    private final Map<String, Object> values;

    private MediaMetadata(Map<String, Object> values) {
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    /** Value of METADATA_KEY_MEDIA_ID, or null. */
    public String getMediaId() {
        return getString(METADATA_KEY_MEDIA_ID);
    }

    /** Keys in the order they were put. */
    public Set<String> keySet() {
        return values.keySet();
    }

    /** Long value for the key, or 0 when absent or not a long. */
    public long getLong(String key) {
        return values.get(key) instanceof Long l ? l : 0L;
    }

    /** String value for the key, or null when absent or not a string. */
    public String getString(String key) {
        return values.get(key) instanceof String s ? s : null;
    }

    public static final class Builder {
        private final Map<String, Object> values = new LinkedHashMap<>();

        /**
         * This builder takes any key with any type. The library's Builder throws
         * IllegalArgumentException when a known key is given a value of the wrong type.
         */
        public Builder putString(String key, String value) {
            values.put(key, value);
            return this;
        }

        public Builder putLong(String key, long value) {
            values.put(key, value);
            return this;
        }

        public MediaMetadata build() {
            return new MediaMetadata(values);
        }
    }
}
