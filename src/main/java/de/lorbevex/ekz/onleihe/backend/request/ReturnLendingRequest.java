/*
 * Gson data object naming one lending to return by its lendingId, with field-by-field equals,
 * hashCode and a multi-line toString.
 */
package de.lorbevex.ekz.onleihe.backend.request;

import com.google.gson.annotations.SerializedName;

import de.lorbevex.ekz.onleihe.util.AppUtils;

public class ReturnLendingRequest {

    @SerializedName("cid")
    public String cid;

    @SerializedName("lang")
    public String lang;

    @SerializedName("lendingId")
    public String lendingId;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match is required, then all three fields are compared.
        if (o == null || getClass() != o.getClass()) return false;
        ReturnLendingRequest that = (ReturnLendingRequest) o;
        return AppUtils.equalsNullSafe(cid, that.cid) &&
                AppUtils.equalsNullSafe(lang, that.lang) &&
                AppUtils.equalsNullSafe(lendingId, that.lendingId);
    }

    @Override
    public int hashCode() {
        // Same three fields as equals, so equal requests hash alike.
        return AppUtils.hash(cid, lang, lendingId);
    }

    @Override
    public String  toString()  {
        return "class LendingRequest {\n" +
                "    cid: " + toIndentedString(cid) + "\n" +
                "    lang: " + toIndentedString(lang) + "\n" +
                "    lendingId: " + toIndentedString(lendingId) + "\n" +
                "}";
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(java.lang.Object o) {
      // Null yields the text null instead of a method call on null.
      if (o == null) {
        return "null";
      }
      return o.toString().replace("\n", "\n    ");
    }

}
