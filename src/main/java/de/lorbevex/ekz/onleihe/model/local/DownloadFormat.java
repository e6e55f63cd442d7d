/*
 * Pairs a download format id with its format type, built either from given values or from a
 * backend response.
 */
package de.lorbevex.ekz.onleihe.model.local;

import de.lorbevex.ekz.onleihe.backend.response.DownloadFormatResponse;
import de.lorbevex.ekz.onleihe.media.FormatTypes;

public class DownloadFormat {

    public String id;
    public FormatTypes.FormatType type;

    public DownloadFormat(String id, FormatTypes.FormatType type) {
        this.id = id;
        this.type = type;
    }

    public DownloadFormat(DownloadFormatResponse context) {
        this.id = context.id;
        // The response carries a raw type id, which is converted here with FormatType.fromId.
        this.type = FormatTypes.FormatType.fromId(context.type);
    }
}
