/*
 * Gson data object for a reservation call, covering the automatic-lending choice, notification
 * address and pause date, plus field-by-field equals, hashCode and a multi-line toString.
 */
package de.lorbevex.ekz.onleihe.backend.request;

import com.google.gson.annotations.SerializedName;

import de.lorbevex.ekz.onleihe.util.AppUtils;

import java.util.Date;

public class ReservationRequest  {

    /**
     * Boxed Boolean, so null means not set, which is distinct from false.
     */
    @SerializedName("automaticLending")
    public Boolean automaticLending;

    @SerializedName("cid")
    public String cid;

    @SerializedName("did")
    public String did;

    @SerializedName("lang")
    public String lang;

    @SerializedName("notificationEmail")
    public String notificationEmail;

    /**
     * Its JSON form depends on the date handling configured on the Gson instance that serializes
     * it.
     */
    @SerializedName("pauseUntil")
    public Date pauseUntil;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // A subclass instance is never equal because of the getClass comparison. All six fields
        // are then compared.
        if (o == null || getClass() != o.getClass()) return false;
        ReservationRequest that = (ReservationRequest) o;
        return AppUtils.equalsNullSafe(automaticLending, that.automaticLending) &&
                AppUtils.equalsNullSafe(cid, that.cid) &&
                AppUtils.equalsNullSafe(did, that.did) &&
                AppUtils.equalsNullSafe(lang, that.lang) &&
                AppUtils.equalsNullSafe(notificationEmail, that.notificationEmail) &&
                AppUtils.equalsNullSafe(pauseUntil, that.pauseUntil);
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals, keeping equal objects hash-equal.
        return AppUtils.hash(automaticLending, cid, did, lang, notificationEmail, pauseUntil);
    }

    @Override
    public String  toString()  {
        return "class ReservationRequest {\n" +
                "    automaticLending: " + toIndentedString(automaticLending) + "\n" +
                "    cid: " + toIndentedString(cid) + "\n" +
                "    did: " + toIndentedString(did) + "\n" +
                "    lang: " + toIndentedString(lang) + "\n" +
                "    notificationEmail: " + toIndentedString(notificationEmail) + "\n" +
                "    pauseUntil: " + toIndentedString(pauseUntil) + "\n" +
                "}";
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(java.lang.Object o) {
      // Null prints as the word null rather than throwing.
      if (o == null) {
        return "null";
      }
      return o.toString().replace("\n", "\n    ");
    }

}
