/*
 * Holds a titled browse section with two links, one for a preview and one for more entries, filled
 * by Gson from the JSON keys in the annotations. Equality, hashing and toString all use the three
 * fields in the same order.
 */
package de.lorbevex.ekz.onleihe.model;

import com.google.gson.annotations.SerializedName;

import de.lorbevex.ekz.onleihe.util.AppUtils;

/**
 * a browse section with a preview and a link to more entries.
 */
public class BrowseSection {

    @SerializedName("more")
    public ForwardLink more = null;

    @SerializedName("preview")
    public ForwardLink preview = null;

    @SerializedName("title")
    public String title = null;

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final BrowseSection browseSection = (BrowseSection) o;
        return AppUtils.equalsNullSafe(this.more, browseSection.more)
               && AppUtils.equalsNullSafe(this.preview, browseSection.preview)
               && AppUtils.equalsNullSafe(this.title, browseSection.title);
    }

    @Override
    public int hashCode() {
        return AppUtils.hash(this.more, this.preview, this.title);
    }

    @Override
    public String toString() {

        final StringBuilder sb = new StringBuilder();
        sb.append("class BrowseSection {\n");

        sb.append("    more: ").append(toIndentedString(this.more)).append("\n");
        sb.append("    preview: ").append(toIndentedString(this.preview)).append("\n");
        sb.append("    title: ").append(toIndentedString(this.title)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(final Object o) {
        if (o == null) {
            return "null";
        }
        // A null field prints as the text null; otherwise every line break gains four spaces, so a
        // multi-line value such as a link's own toString output stays indented under its label.
        return o.toString().replace("\n", "\n    ");
    }

}
