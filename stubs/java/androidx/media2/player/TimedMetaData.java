// Stand-in for androidx.media2.player.TimedMetaData, written for this project because the real
// androidx.media2 library can't be had here. Holds only what the SDK calls.
package androidx.media2.player;

/**
 * This keeps no timestamp, unlike the real TimedMetaData.
 */
public class TimedMetaData {
    private final byte[] metaData;

    public TimedMetaData(byte[] metaData) {
        this.metaData = metaData;
    }

    /** Raw metadata bytes, e.g. an ID3 tag. */
    public byte[] getMetaData() {
        return metaData;
    }
}
