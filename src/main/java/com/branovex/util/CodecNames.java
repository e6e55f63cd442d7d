/*
 * Static lookup tables for codec strings. They hold readable names for audio and H.264 codec
 * identifiers, and MIME types for the audio ones, all filled once in the static initializer.
 * describeCodec falls back to the raw string when no name is known. getCodecIndex maps four audio
 * MIME types to small integers and returns 0 for every other value. Nothing in this class adds to
 * knownVideoCodecs or knownAudioCodecs.
 */
package com.branovex.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class CodecNames {

    /**
     * Lookups are exact string matches. For example, "mp4a.40.2" finds "AAC", but "MP4A.40.2"
     * finds nothing.
     */
    public final static Map<String, String> codecDescriptions = new HashMap<>();
    public final static Set<String> knownVideoCodecs = new TreeSet<>();
    public final static Set<String> knownAudioCodecs = new TreeSet<>();
    public final static Map<String, String> mimeTypes = new HashMap<>();

    static {
        codecDescriptions.put("mp4a.40.2", "AAC");
        codecDescriptions.put("mp4a.40.5", "HE-AAC");
        codecDescriptions.put("mp4a.40.29", "HE-AACv2");
        codecDescriptions.put("ec-3", "Dolby Enhanced AC-3");
        codecDescriptions.put("ac-3", "AC-3");
        codecDescriptions.put("mlpa", "Dolby TrueHD");
        codecDescriptions.put("dtsc", "DTS Digital Surround");
        codecDescriptions.put("dtsh", "DTS-HD Master Audio");
        codecDescriptions.put("dtse", "DTS Express");
        codecDescriptions.put("dtsl", "DTS-HD Lossless");
        // These keys contain X and Y as literal characters, so only a codec string with those
        // exact characters finds these entries.
        codecDescriptions.put("avc1.42X00B", "H.264 Constrained Baseline 1.1");
        codecDescriptions.put("avc1.42X00C", "H.264 Constrained Baseline 1.2");
        codecDescriptions.put("avc1.42X00D", "H.264 Constrained Baseline 1.3");
        codecDescriptions.put("avc1.42X014", "H.264 Constrained Baseline 2.0");
        codecDescriptions.put("avc1.42X015", "H.264 Constrained Baseline 2.1");
        codecDescriptions.put("avc1.42X016", "H.264 Constrained Baseline 2.2");
        codecDescriptions.put("avc1.42X01E", "H.264 Constrained Baseline 3.0");
        codecDescriptions.put("avc1.4DY00B", "H.264 Progressive Main 1.1");
        codecDescriptions.put("avc1.4DY00C", "H.264 Progressive Main 1.2");
        codecDescriptions.put("avc1.4DY00D", "H.264 Progressive Main 1.3");
        codecDescriptions.put("avc1.4DY014", "H.264 Progressive Main 2.0");
        codecDescriptions.put("avc1.4DY015", "H.264 Progressive Main 2.1");
        codecDescriptions.put("avc1.4DY016", "H.264 Progressive Main 2.2");
        codecDescriptions.put("avc1.4DY01E", "H.264 Progressive Main 3.0");
        codecDescriptions.put("avc1.64Y00B", "H.264 Progressive High 1.1");
        codecDescriptions.put("avc1.64Y00C", "H.264 Progressive High 1.2");
        codecDescriptions.put("avc1.64Y00D", "H.264 Progressive High 1.3");
        codecDescriptions.put("avc1.64Y014", "H.264 Progressive High 2.0");
        codecDescriptions.put("avc1.64Y015", "H.264 Progressive High 2.1");
        codecDescriptions.put("avc1.64Y016", "H.264 Progressive High 2.2");
        codecDescriptions.put("avc1.64Y01E", "H.264 Progressive High 3.0");
        codecDescriptions.put("avc1.64Y01F", "H.264 Progressive High 3.1");
        codecDescriptions.put("avc1.64Y028", "H.264 Progressive High 4.0");

        // Several codecs share a MIME type: all three mp4a entries give audio/mp4a-latm, dtsc and
        // dtse give audio/vnd.dts, and dtsh and dtsl give audio/vnd.dts.hd.
        mimeTypes.put("mp4a.40.2", "audio/mp4a-latm");
        mimeTypes.put("mp4a.40.5", "audio/mp4a-latm");
        mimeTypes.put("mp4a.40.29", "audio/mp4a-latm");
        mimeTypes.put("ec-3", "audio/eac3");
        mimeTypes.put("ac-3", "audio/ac3");
        mimeTypes.put("mlpa", "audio/true-hd");
        mimeTypes.put("dtsc", "audio/vnd.dts");
        mimeTypes.put("dtsh", "audio/vnd.dts.hd");
        mimeTypes.put("dtse", "audio/vnd.dts");
        mimeTypes.put("dtsl", "audio/vnd.dts.hd");
    }

    /**
     * Unknown codecs come back unchanged, and null comes back as null, because HashMap.get(null)
     * returns null.
     */
    public static String describeCodec(String knownCodec) {
        String description = codecDescriptions.get(knownCodec);
        return description != null ? description : knownCodec;
    }

    /**
     * Switching on a null string throws NullPointerException. For example, "audio/eac3" gives 6,
     * while "audio/mp4a-latm" falls through to 0.
     */
    public static int getCodecIndex(String saType) {

        switch (saType) {
            case "audio/ac3": return 5;
            case "audio/eac3": return 6;
            case "audio/vnd.dts": return 7;
            case "audio/vnd.dts.hd": return 8;
        }

        return 0;
    }
}
