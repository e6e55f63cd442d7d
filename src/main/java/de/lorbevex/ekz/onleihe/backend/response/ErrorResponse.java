/*
 * Models an error reply with a numeric code, a raw message and a displayable message, read by Gson
 * from matching keys. equals, hashCode and toString use all three fields in the same order.
 */
package de.lorbevex.ekz.onleihe.backend.response;

import com.google.gson.annotations.SerializedName;

import static de.lorbevex.ekz.onleihe.util.AppUtils.equalsNullSafe;
import static de.lorbevex.ekz.onleihe.util.AppUtils.hash;

/**
 * represents a default error response
 */

public class ErrorResponse {
  /**
   * A primitive int, so a reply without this key leaves it at 0 rather than null.
   */
  @SerializedName("errorCode")
  public int errorCode;
  @SerializedName("errorMessage")
  public String errorMessage;
  @SerializedName("displayableMessage")
  public String displayableMessage;

  @Override
  public boolean equals(java.lang.Object object) {
    if (this == object) return true;
    if (object == null || getClass() != object.getClass()) return false;

    ErrorResponse response = (ErrorResponse) object;

    // errorCode is autoboxed to an Integer for this call and is never null, so only the two
    // strings can be null here.
    if (!equalsNullSafe(errorCode, response.errorCode)) return false;
    if (!equalsNullSafe(errorMessage, response.errorMessage)) return false;
    return equalsNullSafe(displayableMessage, response.displayableMessage);

  }

  @Override
  public int hashCode() {
    // errorCode is autoboxed here as well, and the field set matches equals.
    return hash(errorCode, errorMessage, displayableMessage);
  }


  @Override
  public String toString() {
    return "class ErrorResponse {\n" +
           "    errorCode: " + toIndentedString(errorCode) + "\n" +
           "    errorMessage: " + toIndentedString(errorMessage) + "\n" +
           "    displayableMessage: " + toIndentedString(displayableMessage) + "\n" +
           "}";
  }

  /**
   * Indents continuation lines four spaces; null prints as the word null.
   */
  private String toIndentedString(java.lang.Object object) {
    if (object == null) {
      return "null";
    }
    return object.toString().replace("\n", "\n    ");
  }

}
