/*
 * Holds one batch of MobileSearchEntry results together with count and total, as Gson reads them.
 * Nothing here ties count or total to the size of results; all three are stored as received.
 * equals compares them in declaration order and returns false at the first mismatch. hashCode uses
 * the same three fields.
 */
package de.lorbevex.ekz.onleihe.backend.response;

import com.google.gson.annotations.SerializedName;

import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;

import java.util.List;

import static de.lorbevex.ekz.onleihe.util.AppUtils.equalsNullSafe;
import static de.lorbevex.ekz.onleihe.util.AppUtils.hash;

public class EMagazineTopResponse {
    /**
     * A boxed Integer, so a missing key leaves it null rather than 0.
     */
    @SerializedName("count")
    public Integer count;
    @SerializedName("results")
    public List<MobileSearchEntry> results;
    /**
     * the total number of results
     */
    @SerializedName("total")
    public Integer total;

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;

        EMagazineTopResponse that = (EMagazineTopResponse) object;

        if (!equalsNullSafe(count, that.count)) return false;
        if (!equalsNullSafe(results, that.results)) return false;
        return equalsNullSafe(total, that.total);
    }

    @Override
    public int hashCode() {
        // Passes exactly the fields compared in equals.
        return hash(count, results, total);
    }

    @Override
    public String toString() {
        return "class EMagazineTopResponse {\n" +
                "    count: " + toIndentedString(count) + "\n" +
                "    results: " + toIndentedString(results) + "\n" +
                "    total: " + toIndentedString(total) + "\n" +
                "}";
    }

    /**
     * Each result's multi-line text gets four extra spaces on its continuation lines, keeping it
     * nested under "results:". Null prints as null.
     */
    private String toIndentedString(Object object) {
        if (object == null) {
            return "null";
        }
        return object.toString().replace("\n", "\n    ");
    }

}
