/*
 * Wraps a page of book list headers together with count and limit, as Gson reads them from JSON
 * keys of the same names. Each entry in lists is a BookListHeaderResponse, so comparing two
 * responses relies on that class's equals for the list entries. hashCode passes the same three
 * fields to hash.
 */
package de.lorbevex.ekz.onleihe.backend.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import static de.lorbevex.ekz.onleihe.util.AppUtils.equalsNullSafe;
import static de.lorbevex.ekz.onleihe.util.AppUtils.hash;

public class BookListsResponse {

    @SerializedName("count")
    public Integer count;
    @SerializedName("limit")
    public Integer limit;
    @SerializedName("lists")
    public List<BookListHeaderResponse> lists;

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;

        BookListsResponse that = (BookListsResponse) object;

        if (!equalsNullSafe(count, that.count)) return false;
        if (!equalsNullSafe(limit, that.limit)) return false;
        return equalsNullSafe(lists, that.lists);
    }

    @Override
    public int hashCode() {
        return hash(count, limit, lists);
    }

    @Override
    public String toString() {
        return "class BookListsResponse {\n" +
                "    count: " + toIndentedString(count) + "\n" +
                "    limit: " + toIndentedString(limit) + "\n" +
                "    lists: " + toIndentedString(lists) + "\n" +
                "}";
    }

    /**
     * Each header's multi-line text is shifted four spaces on its continuation lines, keeping it
     * nested under "lists:" in this block's output.
     */
    private String toIndentedString(Object object) {
        if (object == null) {
            return "null";
        }
        return object.toString().replace("\n", "\n    ");
    }

}
