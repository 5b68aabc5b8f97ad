// Stand-in for ExoPlayer 2's Id3Decoder, written for this project because the library is not served here.
package com.google.android.exoplayer2.metadata.id3;

import com.google.android.exoplayer2.metadata.Metadata;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes an ID3v2.2, v2.3 or v2.4 tag into its text (T...) and URL (W...) frames. TXXX, WXXX and
 * all other frames are skipped. Unsynchronisation, compression and encryption are not supported.
 */
public final class Id3Decoder {

    /** Returns the frames of the tag at the start of the first {@code size} bytes, or null if there is no ID3 tag. */
    public Metadata decode(byte[] data, int size) {
        size = Math.min(size, data.length);
        if (size < 10 || data[0] != 'I' || data[1] != 'D' || data[2] != '3') {
            return null;
        }
        int version = data[3];
        if (version < 2 || version > 4) {
            return null;
        }
        int end = Math.min(size, 10 + syncsafe(data, 6));
        int pos = 10;
        if ((data[5] & 0x40) != 0 && version > 2 && end >= 14) {
            // Extended header: v2.3 gives its size without the 4 size bytes, v2.4 as a syncsafe total.
            long extended = version == 3 ? 4L + (int32(data, pos) & 0xFFFFFFFFL) : syncsafe(data, pos);
            pos = (int) Math.min(end, pos + extended);
        }
        int idLength = version == 2 ? 3 : 4;
        int headerLength = version == 2 ? 6 : 10;
        List<Id3Frame> frames = new ArrayList<>();
        while (pos + headerLength <= end && data[pos] != 0) {
            String id = new String(data, pos, idLength, StandardCharsets.ISO_8859_1);
            int frameSize = version == 2 ? (int32(data, pos + 2) & 0xFFFFFF)
                    : version == 3 ? int32(data, pos + 4) : syncsafe(data, pos + 4);
            int from = pos + headerLength;
            if (frameSize < 0 || frameSize > end - from) {
                break;
            }
            // Frame flags are not read, so compressed or encrypted frames are decoded as plain
            // text. ExoPlayer skips such frames.
            if (id.charAt(0) == 'T' && !id.equals("TXXX") && !id.equals("TXX")) {
                frames.add(new TextInformationFrame(id, null, text(data, from, from + frameSize)));
            } else if (id.charAt(0) == 'W' && !id.equals("WXXX") && !id.equals("WXX")) {
                frames.add(new UrlLinkFrame(id, null, trimNuls(new String(data, from, frameSize, StandardCharsets.ISO_8859_1))));
            }
            pos = from + frameSize;
        }
        return new Metadata(frames);
    }

    /** Text after the leading encoding byte: 0 ISO-8859-1, 1 UTF-16 with BOM, 2 UTF-16BE, 3 UTF-8. */
    private static String text(byte[] data, int from, int to) {
        if (from >= to) {
            return "";
        }
        Charset charset = switch (data[from]) {
            case 1 -> StandardCharsets.UTF_16;
            case 2 -> StandardCharsets.UTF_16BE;
            case 3 -> StandardCharsets.UTF_8;
            default -> StandardCharsets.ISO_8859_1;
        };
        return trimNuls(new String(data, from + 1, to - from - 1, charset));
    }

    private static String trimNuls(String s) {
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == '\0') {
            end--;
        }
        return s.substring(0, end);
    }

    /** Big-endian 32-bit integer. */
    private static int int32(byte[] d, int i) {
        return (d[i] & 0xFF) << 24 | (d[i + 1] & 0xFF) << 16 | (d[i + 2] & 0xFF) << 8 | (d[i + 3] & 0xFF);
    }

    /** 28-bit integer stored as four 7-bit bytes. */
    private static int syncsafe(byte[] d, int i) {
        return (d[i] & 0x7F) << 21 | (d[i + 1] & 0x7F) << 14 | (d[i + 2] & 0x7F) << 7 | (d[i + 3] & 0x7F);
    }
}
