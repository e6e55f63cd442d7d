/*
 * Gson request body with did, pos, reserve and title, each mapped to its @SerializedName key and
 * null until set. Two requests are equal when all four fields match null-safely, hashCode hashes
 * the same four fields, and toString lists them one per line.
 */
package de.lorbevex.ekz.onleihe.backend.request;

import com.google.gson.annotations.SerializedName;

import static de.lorbevex.ekz.onleihe.util.AppUtils.equalsNullSafe;
import static de.lorbevex.ekz.onleihe.util.AppUtils.hash;

/**
 * BookListCreateEntryRequest
 */
public class BookListCreateEntryRequest {
  @SerializedName("did")
  public String did = null;

  @SerializedName("pos")
  public Integer pos = null;

  /**
   * Boxed Boolean, so null means unset and is not equal to false in equals.
   */
  @SerializedName("reserve")
  public Boolean reserve = null;

  @SerializedName("title")
  public String title = null;

   @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Uses getClass rather than instanceof, so subclasses never compare equal.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    BookListCreateEntryRequest bookListCreateEntryRequest = (BookListCreateEntryRequest) o;
    return !(!equalsNullSafe(this.did, bookListCreateEntryRequest.did) ||
        !equalsNullSafe(this.pos, bookListCreateEntryRequest.pos) ||
        !equalsNullSafe(this.reserve, bookListCreateEntryRequest.reserve) ||
        !equalsNullSafe(this.title, bookListCreateEntryRequest.title));
  }


  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares.
    return hash(did, pos, reserve, title);
  }

  @Override
  public String toString()  {
    final StringBuilder sb = new StringBuilder();
    sb.append("class BookListCreateEntryRequest {\n");
    sb.append("    did: ").append(toIndentedString(did)).append("\n");
    sb.append("    pos: ").append(toIndentedString(pos)).append("\n");
    sb.append("    reserve: ").append(toIndentedString(reserve)).append("\n");
    sb.append("    title: ").append(toIndentedString(title)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    if (o == null) {
      return "null";
    }
    // Continuation lines gain four spaces; for example, "x\ny" prints as "x\n    y".
    return o.toString().replace("\n", "\n    ");
  }

}
