/*
 * Bundles the three strings cid, lang and lid under matching JSON keys for Gson. equals, hashCode
 * and toString all cover exactly these three fields. Two requests with the same three values
 * therefore behave as the same key in hash-based collections.
 */
package de.lorbevex.ekz.onleihe.backend.response;

import com.google.gson.annotations.SerializedName;

import static de.lorbevex.ekz.onleihe.util.AppUtils.equalsNullSafe;
import static de.lorbevex.ekz.onleihe.util.AppUtils.hash;

public class EMagazineSectionRequest {
    @SerializedName("cid")
    public String cid;
    @SerializedName("lang")
    public String lang;
    @SerializedName("lid")
    public String lid;

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;

        EMagazineSectionRequest that = (EMagazineSectionRequest) object;

        // The first differing field ends the comparison with false.
        if (!equalsNullSafe(cid, that.cid)) return false;
        if (!equalsNullSafe(lang, that.lang)) return false;
        return equalsNullSafe(lid, that.lid);
    }

    @Override
    public int hashCode() {
        return hash(cid, lang, lid);
    }

    @Override
    public String toString() {
        return "class EMagazineSectionRequest {\n" +
                "    cid: " + toIndentedString(cid) + "\n" +
                "    lang: " + toIndentedString(lang) + "\n" +
                "    lid: " + toIndentedString(lid) + "\n" +
                "}";
    }

    /**
     * Indents continuation lines of a value's text by four spaces; null prints as null.
     */
    private String toIndentedString(Object object) {
        if (object == null) {
            return "null";
        }
        return object.toString().replace("\n", "\n    ");
    }

}
