/*
 * Gson data object carrying an email address for a user call, with field-by-field equals, hashCode
 * and a multi-line toString.
 */
package de.lorbevex.ekz.onleihe.backend.request;

import com.google.gson.annotations.SerializedName;

import de.lorbevex.ekz.onleihe.util.AppUtils;

public class UserEmailRequest  {

    @SerializedName("cid")
    public String cid;

    @SerializedName("email")
    public String email;

    @SerializedName("lang")
    public String lang;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match is required, then all three fields are compared.
        if (o == null || getClass() != o.getClass()) return false;
        UserEmailRequest userEmailRequest = (UserEmailRequest) o;
        return AppUtils.equalsNullSafe(cid, userEmailRequest.cid) &&
                AppUtils.equalsNullSafe(email, userEmailRequest.email) &&
                AppUtils.equalsNullSafe(lang, userEmailRequest.lang);
    }

    @Override
    public int hashCode() {
        // Same three fields as equals, keeping equal requests hash-equal.
        return AppUtils.hash(cid, email, lang);
    }

    @Override
    public String  toString()  {
        return "class UserEmailRequest {\n" +
                "    cid: " + toIndentedString(cid) + "\n" +
                "    email: " + toIndentedString(email) + "\n" +
                "    lang: " + toIndentedString(lang) + "\n" +
                "}";
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(java.lang.Object o) {
      // A null field prints as null rather than throwing.
      if (o == null) {
        return "null";
      }
      return o.toString().replace("\n", "\n    ");
    }

}
