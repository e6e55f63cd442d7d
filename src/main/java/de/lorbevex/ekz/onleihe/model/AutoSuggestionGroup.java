/*
 * Holds one titled group of suggestions as Gson maps it from JSON: a link to all results, a count,
 * the list of suggestion entries and a title. Equality, hashing and toString cover the same four
 * fields in the same order.
 */
package de.lorbevex.ekz.onleihe.model;

import com.google.gson.annotations.SerializedName;

import de.lorbevex.ekz.onleihe.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of suggestions.
 */
public class AutoSuggestionGroup {

    @SerializedName("all")
    public ForwardLink all = null;

    /**
     * The number of entries in this group.
     */
    @SerializedName("count")
    public Integer count = null;

    /**
     * list of single suggestion entries
     */
    @SerializedName("suggestions")
    public List<Suggestions> suggestions = new ArrayList<>();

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
        final AutoSuggestionGroup autoSuggestionGroup = (AutoSuggestionGroup) o;
        // count is compared as its own stored value, and nothing here checks it against the size
        // of suggestions, so the two can disagree if the source data does.
        return AppUtils.equalsNullSafe(this.all, autoSuggestionGroup.all)
               && AppUtils.equalsNullSafe(this.count, autoSuggestionGroup.count)
               && AppUtils.equalsNullSafe(this.suggestions, autoSuggestionGroup.suggestions)
               && AppUtils.equalsNullSafe(this.title, autoSuggestionGroup.title);
    }

    @Override
    public int hashCode() {
        return AppUtils.hash(this.all, this.count, this.suggestions, this.title);
    }

    @Override
    public String toString() {

        final StringBuilder sb = new StringBuilder();
        sb.append("class AutoSuggestionGroup {\n");

        sb.append("    all: ").append(toIndentedString(this.all)).append("\n");
        sb.append("    count: ").append(toIndentedString(this.count)).append("\n");
        // The list's whole toString text passes through toIndentedString, so entries that print
        // over several lines stay nested under the suggestions label.
        sb.append("    suggestions: ").append(toIndentedString(this.suggestions)).append("\n");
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
        // For a nested entry printing "class X {\n    a\n}" the result is "class X {\n        a\n
        // }", one level deeper than its parent.
        return o.toString().replace("\n", "\n    ");
    }

}
