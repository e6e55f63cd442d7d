/*
 * One search filter for SearchRequest: a source field name plus a list of accepted values, with
 * field-by-field equals, hashCode and toString.
 */
package de.lorbevex.ekz.onleihe.backend.request;

import com.google.gson.annotations.SerializedName;

import de.lorbevex.ekz.onleihe.util.AppUtils;

import java.util.List;

public class SearchFilterRequest {

    @SerializedName("srcField")
    public String srcField;

    /**
     * A list, so one filter can carry several values for the same field.
     */
    @SerializedName("srcValue")
    public List<String> srcValue;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the same exact class, then compares both the field name and the value list.
        if (o == null || getClass() != o.getClass()) return false;
        SearchFilterRequest searchFilterRequest = (SearchFilterRequest) o;
        return AppUtils.equalsNullSafe(srcField, searchFilterRequest.srcField) &&
                AppUtils.equalsNullSafe(srcValue, searchFilterRequest.srcValue);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares.
        return AppUtils.hash(srcField, srcValue);
    }

    @Override
    public String  toString()  {
        return "class SearchFilterRequest {\n" +
                "    srcField: " + toIndentedString(srcField) + "\n" +
                "    srcValue: " + toIndentedString(srcValue) + "\n" +
                "}";
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(java.lang.Object o) {
        // Null prints as null, so an unset value list shows as null rather than throwing.
        if (o == null) {
            return "null";
        }
        return o.toString().replace("\n", "\n    ");
    }

}
