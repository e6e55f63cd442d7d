/*
 * Carries a browse view as read by Gson: a list of BrowseSection entries plus the view's name, its
 * title and the string under "sub". equals walks the four fields in declaration order and returns
 * false at the first one that differs. hashCode and toString use the same four fields in the same
 * order.
 */
package de.lorbevex.ekz.onleihe.backend.response;

import com.google.gson.annotations.SerializedName;

import de.lorbevex.ekz.onleihe.model.BrowseSection;

import java.util.List;

import static de.lorbevex.ekz.onleihe.util.AppUtils.equalsNullSafe;
import static de.lorbevex.ekz.onleihe.util.AppUtils.hash;

public class BrowseResponse {
    /**
     * List of available sections
     */
    @SerializedName("sections")
    public List<BrowseSection> sections;
    @SerializedName("sub")
    public String sub;
    @SerializedName("title")
    public String title;
    /**
     * the name of the view
     */
    @SerializedName("view")
    public String view;

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;

        BrowseResponse that = (BrowseResponse) object;

        if (!equalsNullSafe(sections, that.sections)) return false;
        if (!equalsNullSafe(sub, that.sub)) return false;
        if (!equalsNullSafe(title, that.title)) return false;
        return equalsNullSafe(view, that.view);
    }

    @Override
    public int hashCode() {
        // The fields match the ones compared in equals, so equal responses produce equal hashes.
        return hash(sections, sub, title, view);
    }

    @Override
    public String toString() {
        return "class BrowseResponse {\n" +
                "    sections: " + toIndentedString(sections) + "\n" +
                "    sub: " + toIndentedString(sub) + "\n" +
                "    title: " + toIndentedString(title) + "\n" +
                "    view: " + toIndentedString(view) + "\n" +
                "}";
    }

    /**
     * Indents every line after the first of a nested section's text by four spaces so it nests
     * under "sections:". Null prints as the word null.
     */
    private String toIndentedString(Object object) {
        if (object == null) {
            return "null";
        }
        return object.toString().replace("\n", "\n    ");
    }

}
