/*
 * Gson request body carrying cid, lang, lid, query and size, each written under the JSON key in
 * its @SerializedName and null until set. equals and hashCode cover all five fields through the
 * null-safe helpers, and toString prints one field per line.
 */
package de.lorbevex.ekz.onleihe.backend.request;

import com.google.gson.annotations.SerializedName;

import static de.lorbevex.ekz.onleihe.util.AppUtils.equalsNullSafe;
import static de.lorbevex.ekz.onleihe.util.AppUtils.hash;

/**
 * AutoSuggestionRequest
 */
public class AutoSuggestionRequest {
  @SerializedName("cid")
  public String cid = null;

  @SerializedName("lang")
  public String lang = null;

  @SerializedName("lid")
  public String lid = null;

  @SerializedName("query")
  public String query = null;

  /**
   * Integer rather than int, so an unset size stays null and is left out of the JSON unless the
   * Gson instance serialises nulls.
   */
  @SerializedName("size")
  public Integer size = null;

   @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Requires an exact class match, so a subclass instance never equals this one.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AutoSuggestionRequest autoSuggestionRequest = (AutoSuggestionRequest) o;
    return !(!equalsNullSafe(this.cid, autoSuggestionRequest.cid) ||
        !equalsNullSafe(this.lang, autoSuggestionRequest.lang) ||
        !equalsNullSafe(this.lid, autoSuggestionRequest.lid) ||
        !equalsNullSafe(this.query, autoSuggestionRequest.query) ||
        !equalsNullSafe(this.size, autoSuggestionRequest.size));
  }

  @Override
  public int hashCode() {
    // Passes exactly the fields that equals compares, keeping the two methods in step.
    return hash(cid, lang, lid, query, size);
  }


  @Override
  public String toString()  {
    final StringBuilder sb = new StringBuilder();
    sb.append("class AutoSuggestionRequest {\n");
    sb.append("    cid: ").append(toIndentedString(cid)).append("\n");
    sb.append("    lang: ").append(toIndentedString(lang)).append("\n");
    sb.append("    lid: ").append(toIndentedString(lid)).append("\n");
    sb.append("    query: ").append(toIndentedString(query)).append("\n");
    sb.append("    size: ").append(toIndentedString(size)).append("\n");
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
    // Indents the continuation lines of multi-line values; for example, "a\nb" becomes "a\n    b".
    return o.toString().replace("\n", "\n    ");
  }

}
