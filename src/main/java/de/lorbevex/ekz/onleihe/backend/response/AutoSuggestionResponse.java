/*
 * Holds the auto-suggestion payload that Gson fills from JSON, mapping the keys "all", "count" and
 * "groups" onto public fields. Equality, hashing and the text form all work over these same three
 * fields, so two responses built from identical values compare equal and hash alike.
 */
package de.lorbevex.ekz.onleihe.backend.response;

import com.google.gson.annotations.SerializedName;

import de.lorbevex.ekz.onleihe.model.AutoSuggestionGroup;
import de.lorbevex.ekz.onleihe.model.ForwardLink;

import java.util.List;

import static de.lorbevex.ekz.onleihe.util.AppUtils.equalsNullSafe;
import static de.lorbevex.ekz.onleihe.util.AppUtils.hash;

/**
 * The auto-suggestion response from the backend.
 */
public class AutoSuggestionResponse {
    @SerializedName("all")
    public ForwardLink all;
    @SerializedName("count")
    public Integer count;
    @SerializedName("groups")
    public List<AutoSuggestionGroup> groups;

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;

        AutoSuggestionResponse that = (AutoSuggestionResponse) object;

        // Fields are checked in declaration order, and the method returns false at the first
        // mismatch without looking at later fields.
        if (!equalsNullSafe(all, that.all)) return false;
        if (!equalsNullSafe(count, that.count)) return false;
        return equalsNullSafe(groups, that.groups);
    }

    @Override
    public int hashCode() {
        return hash(all, count, groups);
    }

    @Override
    public String toString() {
        return "class AutoSuggestionResponse {\n" +
                "    all: " + toIndentedString(all) + "\n" +
                "    count: " + toIndentedString(count) + "\n" +
                "    groups: " + toIndentedString(groups) + "\n" +
                "}";
    }

    /**
     * Shifts each line after the first in a nested value's text four spaces to the right, so a
     * multi-line group list stays inside this block under its "groups:" label. A null field prints
     * as the word null instead of throwing.
     */
    private String toIndentedString(Object object) {
        if (object == null) {
            return "null";
        }
        return object.toString().replace("\n", "\n    ");
    }

}
