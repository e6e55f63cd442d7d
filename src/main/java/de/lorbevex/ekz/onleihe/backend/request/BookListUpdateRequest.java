/*
 * Gson request body holding pos, a public flag and title, each null until set and written under
 * its @SerializedName key. equals compares all three fields null-safely, hashCode combines the
 * same three, and toString prints them one per line.
 */
package de.lorbevex.ekz.onleihe.backend.request;

import com.google.gson.annotations.SerializedName;

import static de.lorbevex.ekz.onleihe.util.AppUtils.equalsNullSafe;
import static de.lorbevex.ekz.onleihe.util.AppUtils.hash;

/**
 * BookListUpdateRequest
 */
public class BookListUpdateRequest {
  @SerializedName("pos")
  public Integer pos = null;

  /**
   * The JSON key is "public"; the field takes an underscore because public is a Java keyword.
   */
  @SerializedName("public")
  public Boolean _public = null;

  @SerializedName("title")
  public String title = null;

   @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Requires an exact class match, so subclasses are never equal.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    BookListUpdateRequest bookListUpdateRequest = (BookListUpdateRequest) o;
    return !(!equalsNullSafe(this.pos, bookListUpdateRequest.pos) ||
        !equalsNullSafe(this._public, bookListUpdateRequest._public) ||
        !equalsNullSafe(this.title, bookListUpdateRequest.title));
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields that equals checks.
    return hash(pos, _public, title);
  }


  @Override
  public String toString()  {
    final StringBuilder sb = new StringBuilder();
    sb.append("class BookListUpdateRequest {\n");
    sb.append("    pos: ").append(toIndentedString(pos)).append("\n");
    sb.append("    _public: ").append(toIndentedString(_public)).append("\n");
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
    // For example, "p\nq" is returned as "p\n    q".
    return o.toString().replace("\n", "\n    ");
  }

}
