/*
 * Holds one titled section made of plain string values and a list of titled links, filled by Gson
 * from the JSON keys in the annotations. Both lists start as empty ArrayLists rather than null,
 * and equality, hashing and toString all cover title, urls and values in that order.
 */
package de.lorbevex.ekz.onleihe.model;

import com.google.gson.annotations.SerializedName;

import de.lorbevex.ekz.onleihe.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * a section with values and links.
 */
public class DetailSection {

    /**
     * title of this section
     */
    @SerializedName("title")
    public String title = null;

    /**
     * links of this section
     */
    @SerializedName("urls")
    public List<TitledForwardLink> urls = new ArrayList<>();

    /**
     * values of this section
     */
    @SerializedName("values")
    public List<String> values = new ArrayList<>();

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final DetailSection detailSection = (DetailSection) o;
        return AppUtils.equalsNullSafe(this.title, detailSection.title)
               && AppUtils.equalsNullSafe(this.urls, detailSection.urls)
               && AppUtils.equalsNullSafe(this.values, detailSection.values);
    }

    @Override
    public int hashCode() {
        return AppUtils.hash(this.title, this.urls, this.values);
    }

    @Override
    public String toString() {

        final StringBuilder sb = new StringBuilder();
        sb.append("class DetailSection {\n");

        sb.append("    title: ").append(toIndentedString(this.title)).append("\n");
        sb.append("    urls: ").append(toIndentedString(this.urls)).append("\n");
        // values prints as the list's own text, for example [a, b]; a line break inside any value
        // would be shifted four spaces like other nested text.
        sb.append("    values: ").append(toIndentedString(this.values)).append("\n");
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
        // A null list prints as null, while an empty list prints as [] from its own toString.
        return o.toString().replace("\n", "\n    ");
    }

}
