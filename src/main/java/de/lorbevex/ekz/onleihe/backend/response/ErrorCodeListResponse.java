/*
 * Wraps a list of ErrorCode entries with a count, read by Gson from the keys "count" and "errors".
 * equals returns false at the first differing field. hashCode uses the same two fields.
 */
package de.lorbevex.ekz.onleihe.backend.response;

import com.google.gson.annotations.SerializedName;

import de.lorbevex.ekz.onleihe.model.ErrorCode;

import java.util.List;

import static de.lorbevex.ekz.onleihe.util.AppUtils.equalsNullSafe;
import static de.lorbevex.ekz.onleihe.util.AppUtils.hash;

/**
 * holds a list of error codes
 */

public class ErrorCodeListResponse {
  @SerializedName("count")
  public Integer count;
  /**
   * Null until set, and it stays null when the reply has no "errors" key, so check before
   * iterating.
   */
  @SerializedName("errors")
  public List<ErrorCode> errors = null;

  @Override
  public boolean equals(java.lang.Object object) {
    if (this == object) return true;
    if (object == null || getClass() != object.getClass()) return false;

    ErrorCodeListResponse response = (ErrorCodeListResponse) object;

    if (!equalsNullSafe(count, response.count)) return false;
    return equalsNullSafe(errors, response.errors);

  }

  @Override
  public int hashCode() {
    return hash(count, errors);
  }


  @Override
  public String toString() {
    return "class ErrorCodeListResponse {\n" +
           "    count: " + toIndentedString(count) + "\n" +
           "    errors: " + toIndentedString(errors) + "\n" +
           "}";
  }

  /**
   * Continuation lines of nested error text are shifted four spaces; a null field prints as null.
   */
  private String toIndentedString(java.lang.Object object) {
    if (object == null) {
      return "null";
    }
    return object.toString().replace("\n", "\n    ");
  }

}
