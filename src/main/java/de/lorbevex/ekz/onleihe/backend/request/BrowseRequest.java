/*
 * Gson request body with cid, lang, lid and a type chosen from a two-constant enum. Unlike the
 * other fields, type starts as Browse rather than null. equals and hashCode both cover all four
 * fields, and toString prints them one per line.
 */
package de.lorbevex.ekz.onleihe.backend.request;

import com.google.gson.annotations.SerializedName;

import static de.lorbevex.ekz.onleihe.util.AppUtils.equalsNullSafe;
import static de.lorbevex.ekz.onleihe.util.AppUtils.hash;

/**
 * BrowseRequest
 */
public class BrowseRequest {

    public enum BrowseEnum {
        @SerializedName("browse")
        Browse("browse"),
        @SerializedName("recommendation")
        Recommendation("recommendation");

        private String value;

        BrowseEnum(String v) {
            value = v;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    @SerializedName("cid")
    public String cid = null;

    @SerializedName("lang")
    public String lang = null;

    @SerializedName("lid")
    public String lid = null;

    /**
     * Defaults to Browse, so a fresh request sends "browse", and two fresh requests are equal with
     * no field set. Set it to null to have Gson, under default settings, omit it.
     */
    @SerializedName("type")
    public BrowseEnum type = BrowseEnum.Browse;

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final BrowseRequest browseRequest = (BrowseRequest) o;
        // Compares type before lid; the order of these null-safe checks does not change the
        // result.
        return !(!equalsNullSafe(cid, browseRequest.cid) ||
                !equalsNullSafe(lang, browseRequest.lang) ||
                !equalsNullSafe(type, browseRequest.type) ||
                !equalsNullSafe(lid, browseRequest.lid));
    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals compares.
        return hash(cid, lang, lid, type);
    }


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("class BrowseRequest {\n");
        sb.append("    cid: ").append(toIndentedString(cid)).append("\n");
        sb.append("    lang: ").append(toIndentedString(lang)).append("\n");
        sb.append("    lid: ").append(toIndentedString(lid)).append("\n");
        sb.append("    type: ").append(toIndentedString(type)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(Object o) {
        if (o == null) {
            return "null";
        }
        // Continuation lines gain four spaces of indentation.
        return o.toString().replace("\n", "\n    ");
    }

}
