/*
 * Gson data object for a login call, carrying library and auth type, user credentials, and code
 * and state values. It has field-by-field equals, a hashCode over a subset of those fields, and a
 * multi-line toString.
 */
package de.lorbevex.ekz.onleihe.backend.request;

import com.google.gson.annotations.SerializedName;

import de.lorbevex.ekz.onleihe.util.AppUtils;

public class UserLoginRequest  {

  @SerializedName("cid")
  public String cid;

  @SerializedName("lang")
  public String lang;

  @SerializedName("lid")
  public String lid;

  @SerializedName("libraryAuthType")
  public String libraryAuthType;

  /**
   * userId and userPass are sent under those same names, and code and state under their own names.
   */
  @SerializedName("userId")
  public String userId;

  @SerializedName("userPass")
  public String userPass;

  @SerializedName("code")
  public String code;

  @SerializedName("state")
  public String state;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the same exact class, then compares all eight fields, including
        // libraryAuthType, code and state.
        if (o == null || getClass() != o.getClass()) return false;
        UserLoginRequest that = (UserLoginRequest) o;
        return AppUtils.equalsNullSafe(cid, that.cid) &&
                AppUtils.equalsNullSafe(lang, that.lang) &&
                AppUtils.equalsNullSafe(lid, that.lid) &&
                AppUtils.equalsNullSafe(libraryAuthType, that.libraryAuthType) &&
                AppUtils.equalsNullSafe(userId, that.userId) &&
                AppUtils.equalsNullSafe(userPass, that.userPass) &&
                AppUtils.equalsNullSafe(code, that.code) &&
                AppUtils.equalsNullSafe(state, that.state);
    }

    @Override
    public int hashCode() {
        // Hashes only five of the eight fields that equals compares. Requests that are equal still
        // hash alike, because these five fields are among those compared.
        return AppUtils.hash(cid, lang, lid, userId, userPass);
    }

  @Override
  public String  toString()  {
    return "class UserLoginRequest {\n" +
           "    cid: " + toIndentedString(cid) + "\n" +
           "    lang: " + toIndentedString(lang) + "\n" +
           "    lid: " + toIndentedString(lid) + "\n" +
           "    libraryAuthType: " + toIndentedString(libraryAuthType) + "\n" +
           "    userId: " + toIndentedString(userId) + "\n" +
           "    userPass: " + toIndentedString(userPass) + "\n" +
           "    code " + toIndentedString(code) + "\n" +
           "    state: " + toIndentedString(state) + "\n" +
           "}";
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // Null prints as the word null instead of calling toString on it.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

}
