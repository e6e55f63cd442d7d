/*
 * Gson request body holding cid, lang, pv and tv, each mapped to its @SerializedName key and null
 * until set. equals compares all four fields null-safely, hashCode combines the same ones, and
 * toString prints one field per line.
 */
package de.lorbevex.ekz.onleihe.backend.request;

import com.google.gson.annotations.SerializedName;

import static de.lorbevex.ekz.onleihe.util.AppUtils.equalsNullSafe;
import static de.lorbevex.ekz.onleihe.util.AppUtils.hash;

/**
 * DocumentRequest
 */
public class DocumentRequest {
  @SerializedName("cid")
  public String cid = null;

  @SerializedName("lang")
  public String lang = null;

  @SerializedName("pv")
  public String pv = null;

    @SerializedName("tv")
    public String tv = null;

   @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Exact class match, so subclass instances are never equal.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DocumentRequest documentRequest = (DocumentRequest) o;
    return !(!equalsNullSafe(this.cid, documentRequest.cid) ||
        !equalsNullSafe(this.lang, documentRequest.lang) ||
        !equalsNullSafe(this.pv, documentRequest.pv) ||
        !equalsNullSafe(this.tv, documentRequest.tv));
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals checks.
    return hash(cid, lang, pv, tv);
  }


  @Override
  public String toString()  {
    final StringBuilder sb = new StringBuilder();
    sb.append("class DocumentRequest {\n");
    sb.append("    cid: ").append(toIndentedString(cid)).append("\n");
    sb.append("    lang: ").append(toIndentedString(lang)).append("\n");
    sb.append("    pv: ").append(toIndentedString(pv)).append("\n");
    sb.append("    tv: ").append(toIndentedString(tv)).append("\n");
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
    // Indents continuation lines; for example, "s\nt" becomes "s\n    t".
    return o.toString().replace("\n", "\n    ");
  }

}
