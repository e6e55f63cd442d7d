/*
 * Gson request body with pos, a public flag, title and a type drawn from a two-constant enum. All
 * fields start null and map to their @SerializedName keys. equals and hashCode use the same four
 * fields, and toString prints them indented under the class name.
 */
package de.lorbevex.ekz.onleihe.backend.request;

import com.google.gson.annotations.SerializedName;

import static de.lorbevex.ekz.onleihe.util.AppUtils.equalsNullSafe;
import static de.lorbevex.ekz.onleihe.util.AppUtils.hash;

/**
 * BookListCreateRequest
 */
public class BookListCreateRequest {
  public enum TypeEnum {
    @SerializedName("main-list")
    MAIN_LIST("main-list"),
    
    @SerializedName("user-list")
    USER_LIST("user-list");

    private String value;

    TypeEnum(String v) {
      value = v;
    }
    public String toString() {
      return value;
    }
  }

  @SerializedName("pos")
  public Integer pos = null;

  /**
   * public is a Java keyword, so the field is named _public while the JSON key stays "public";
   * toString labels it "_public".
   */
  @SerializedName("public")
  public Boolean _public = null;

  @SerializedName("title")
  public String title = null;

  /**
   * Starts null; no default constant is chosen.
   */
  @SerializedName("type")
  public TypeEnum type = null;

   @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    BookListCreateRequest bookListCreateRequest = (BookListCreateRequest) o;
    return !(!equalsNullSafe(this.pos, bookListCreateRequest.pos) ||
        !equalsNullSafe(this._public, bookListCreateRequest._public) ||
        !equalsNullSafe(this.title, bookListCreateRequest.title) ||
        !equalsNullSafe(this.type, bookListCreateRequest.type));
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares.
    return hash(pos, _public, title, type);
  }


  @Override
  public String toString()  {
    final StringBuilder sb = new StringBuilder();
    sb.append("class BookListCreateRequest {\n");
    sb.append("    pos: ").append(toIndentedString(pos)).append("\n");
    sb.append("    _public: ").append(toIndentedString(_public)).append("\n");
    sb.append("    title: ").append(toIndentedString(title)).append("\n");
    sb.append("    type: ").append(toIndentedString(type)).append("\n");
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
    // Adds four spaces after each embedded newline, so nested values line up.
    return o.toString().replace("\n", "\n    ");
  }

}
