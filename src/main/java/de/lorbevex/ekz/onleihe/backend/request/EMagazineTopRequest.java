/*
 * Gson request body with cid, from, lang, lid and size, each null until set and written under its
 * @SerializedName key. equals compares all five fields null-safely, hashCode hashes the same five,
 * and toString prints them one per line.
 */
package de.lorbevex.ekz.onleihe.backend.request;

import com.google.gson.annotations.SerializedName;

import static de.lorbevex.ekz.onleihe.util.AppUtils.equalsNullSafe;
import static de.lorbevex.ekz.onleihe.util.AppUtils.hash;

/**
 * EMagazineTopRequest
 */
public class EMagazineTopRequest {
  @SerializedName("cid")
  public String cid = null;

  /**
   * from and size are boxed Integers: null means unset, while 0 is a real value that gets sent.
   */
  @SerializedName("from")
  public Integer from = null;

  @SerializedName("lang")
  public String lang = null;

  @SerializedName("lid")
  public String lid = null;

  @SerializedName("size")
  public Integer size = null;

   @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Exact class match, so a subclass never equals this one.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    EMagazineTopRequest eMagazineTopRequest = (EMagazineTopRequest) o;
    return !(!equalsNullSafe(this.cid, eMagazineTopRequest.cid) ||
        !equalsNullSafe(this.from, eMagazineTopRequest.from) ||
        !equalsNullSafe(this.lang, eMagazineTopRequest.lang) ||
        !equalsNullSafe(this.lid, eMagazineTopRequest.lid) ||
        !equalsNullSafe(this.size, eMagazineTopRequest.size));
  }

  @Override
  public int hashCode() {
    // Hashes exactly the five fields that equals compares.
    return hash(cid, from, lang, lid, size);
  }


  @Override
  public String toString()  {
    final StringBuilder sb = new StringBuilder();
    sb.append("class EMagazineTopRequest {\n");
    sb.append("    cid: ").append(toIndentedString(cid)).append("\n");
    sb.append("    from: ").append(toIndentedString(from)).append("\n");
    sb.append("    lang: ").append(toIndentedString(lang)).append("\n");
    sb.append("    lid: ").append(toIndentedString(lid)).append("\n");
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
    // Adds four spaces after each embedded newline; for example, "a\nb" becomes "a\n    b".
    return o.toString().replace("\n", "\n    ");
  }

}
