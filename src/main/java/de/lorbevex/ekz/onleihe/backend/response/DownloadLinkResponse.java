/*
 * Carries a download key and a list of DownloadLink parts, plus a count, as Gson reads them from
 * JSON. equals checks count, then downloadKey, then parts, and returns false at the first
 * difference. hashCode passes the same three fields to hash, so equal responses hash alike.
 * toString nests each part's text under "parts:".
 */
package de.lorbevex.ekz.onleihe.backend.response;

import com.google.gson.annotations.SerializedName;

import de.lorbevex.ekz.onleihe.model.DownloadLink;

import java.util.List;

import static de.lorbevex.ekz.onleihe.util.AppUtils.equalsNullSafe;
import static de.lorbevex.ekz.onleihe.util.AppUtils.hash;

public class DownloadLinkResponse {
    @SerializedName("count")
    public Integer count;
    @SerializedName("downloadKey")
    public String downloadKey;
    @SerializedName("parts")
    public List<DownloadLink> parts;

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;

        DownloadLinkResponse that = (DownloadLinkResponse) object;

        if (!equalsNullSafe(count, that.count)) return false;
        if (!equalsNullSafe(downloadKey, that.downloadKey)) return false;
        return equalsNullSafe(parts, that.parts);
    }

    @Override
    public int hashCode() {
        // Field order and set match equals exactly.
        return hash(count, downloadKey, parts);
    }

    @Override
    public String toString() {
        return "class DownloadLinkResponse {\n" +
                "    count: " + toIndentedString(count) + "\n" +
                "    downloadKey: " + toIndentedString(downloadKey) + "\n" +
                "    parts: " + toIndentedString(parts) + "\n" +
                "}";
    }

    /**
     * A null field prints as null; otherwise each continuation line of the value's text is
     * indented four spaces.
     */
    private String toIndentedString(Object object) {
        if (object == null) {
            return "null";
        }
        return object.toString().replace("\n", "\n    ");
    }

}
