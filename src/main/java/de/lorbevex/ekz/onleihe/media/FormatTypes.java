/*
 * Maps the server's format id strings to a fixed set of media formats and answers capability
 * questions about them. `fromId` turns an id into a constant, falling back to `UNKNOWN`. The
 * boolean methods group the constants into DRM, reader, ACSM, streaming and e-learning sets.
 */
package de.lorbevex.ekz.onleihe.media;

public class FormatTypes {

    public enum FormatType {
        TEA_PDF("430027", 0),
        TEA_EPUB("430026", 1),
        ADOBE_PDF("430009", 2),
        ADOBE_EPUB("430002", 3),
        PDF_DESKTOP("430001", 4),


        WMA_COMPLETE("430003", 5),
        WMA_SINGLE("430004", 6),
        WMV_COMPLETE("430005", 7),
        WMV_SINGLE("430006", 8),

        AUDIO_STREAM("430007", 9),
        MUSIC_STREAM("430008", 10),

        ELEARNING_IWDL("430010", 11),
        ELEARNING_LECTURIO("430011", 12),
        ELEARNING_LINGUATV("430012", 13),
        ELEARNING_LYNDA("430028", 14),

        /**
         * `UNKNOWN` has the highest priority value, 15. The values run 0 to 15 in declaration
         * order.
         */
        UNKNOWN("unknown", 15);

        public String id;
        public int priority;

        FormatType(String id, int priority) {
            this.id = id;
            this.priority = priority;
        }

        /**
         * A linear scan with exact string equality. Any unmatched id, including null, gives
         * `UNKNOWN`; for example, "430026" gives `TEA_EPUB`.
         */
        public static FormatType fromId(String id) {
            for (FormatType format : values()) {
                if (format.id.equals(id))
                    return format;
            }
            return FormatType.UNKNOWN;
        }

        /**
         * True for exactly four constants: the two Adobe formats and the two TEA formats.
         */
        public boolean isDrmProtected() {
            return isAdobe() || isTea();
        }

        public boolean isAdobe() {
            return this == ADOBE_EPUB || this == ADOBE_PDF;
        }

        public boolean isTea() {
            return this == TEA_EPUB || this == TEA_PDF;
        }

        /**
         * Read in the app's own reader.
         */
        public boolean isReadable() {
            return isTea();
        }

        /**
         * Fulfilled through an ACSM ticket.
         */
        public boolean isFulfillable() {
            return isAdobe();
        }

        /**
         * Streamed in the audio player.
         */
        public boolean isPlayable() {
            return this == AUDIO_STREAM || this == MUSIC_STREAM;
        }

        public boolean isElearning() {
            return this == ELEARNING_IWDL || this == ELEARNING_LECTURIO || this == ELEARNING_LINGUATV || this == ELEARNING_LYNDA;
        }
    }

}
