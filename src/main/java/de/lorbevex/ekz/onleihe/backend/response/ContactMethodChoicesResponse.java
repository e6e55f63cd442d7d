/*
 * Pairs a contact method kind with a URL, as Gson reads them from the keys "methodType" and "url".
 * Each enum constant's SerializedName equals its own name, so the JSON strings map one to one onto
 * the three constants. Equality and hashing both use the two fields.
 */
package de.lorbevex.ekz.onleihe.backend.response;

import com.google.gson.annotations.SerializedName;

import static de.lorbevex.ekz.onleihe.util.AppUtils.equalsNullSafe;
import static de.lorbevex.ekz.onleihe.util.AppUtils.hash;

/**
 * represents a possible contact method
 */

public class ContactMethodChoicesResponse {
  /**
   * type of the contact method
   */
  public enum MethodType {
    @SerializedName("SHOW_IMPRINT")
    SHOW_IMPRINT,
    @SerializedName("POST_MESSAGING_V1")
    POST_MESSAGING_V1,
    @SerializedName("SHOW_EXTERNAL")
    SHOW_EXTERNAL
  }

  /**
   * Stays null when the JSON omits the key.
   */
  @SerializedName("methodType")
  public MethodType methodType;
  @SerializedName("url")
  public String url;

  @Override
  public boolean equals(java.lang.Object object) {
    if (this == object) return true;
    if (object == null || getClass() != object.getClass()) return false;

    ContactMethodChoicesResponse that = (ContactMethodChoicesResponse) object;

    // equals returns false at once if the method types differ and only then compares the URLs.
    if (!equalsNullSafe(methodType, that.methodType)) return false;
    return equalsNullSafe(url, that.url);
  }

  @Override
  public int hashCode() {
    return hash(methodType, url);
  }


  @Override
  public String toString() {
    return "class ContactMethodChoicesResponse {\n" +
           "    methodType: " + toIndentedString(methodType) + "\n" +
           "    url: " + toIndentedString(url) + "\n" +
           "}";
  }

  /**
   * Indents continuation lines by four spaces; null becomes the text null.
   */
  private String toIndentedString(java.lang.Object object) {
    if (object == null) {
      return "null";
    }
    return object.toString().replace("\n", "\n    ");
  }

}
