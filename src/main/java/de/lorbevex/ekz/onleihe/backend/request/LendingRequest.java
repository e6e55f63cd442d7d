/*
 * Plain Gson data object for a lending call, mapping each public field to a short JSON key, with
 * field-by-field equals, hashCode and a multi-line toString.
 */
package de.lorbevex.ekz.onleihe.backend.request;

import com.google.gson.annotations.SerializedName;

import de.lorbevex.ekz.onleihe.model.PeriodUnit;
import de.lorbevex.ekz.onleihe.util.AppUtils;

public class LendingRequest  {

        @SerializedName("cid")
        public String cid;

        @SerializedName("did")
        public String did;

        @SerializedName("lang")
        public String lang;

        @SerializedName("lid")
        public String lid;

        /**
         * Boxed so it can be null when no period is given. It is sent under "p", with its unit
         * under "u".
         */
        @SerializedName("p")
        public Integer period;

        @SerializedName("u")
        public PeriodUnit unit;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means a subclass instance never equals a LendingRequest. After
        // that check, all six fields are compared in turn.
        if (o == null || getClass() != o.getClass()) return false;
        LendingRequest that = (LendingRequest) o;
        return AppUtils.equalsNullSafe(cid, that.cid) &&
                AppUtils.equalsNullSafe(did, that.did) &&
                AppUtils.equalsNullSafe(lang, that.lang) &&
                AppUtils.equalsNullSafe(lid, that.lid) &&
                AppUtils.equalsNullSafe(period, that.period) &&
                AppUtils.equalsNullSafe(unit, that.unit);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal requests produce equal hashes.
        return AppUtils.hash(cid, did, lang, lid, period, unit);
    }

    @Override
    public String  toString()  {
        return "class LendingRequest {\n" +
                "    cid: " + toIndentedString(cid) + "\n" +
                "    did: " + toIndentedString(did) + "\n" +
                "    lang: " + toIndentedString(lang) + "\n" +
                "    lid: " + toIndentedString(lid) + "\n" +
                "    period: " + toIndentedString(period) + "\n" +
                "    unit: " + toIndentedString(unit) + "\n" +
                "}";
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(java.lang.Object o) {
      // A null field prints the word null instead of calling toString on it.
      if (o == null) {
        return "null";
      }
      return o.toString().replace("\n", "\n    ");
    }

}
