/*
 * Gson request body with cid, downloadFormatId and lang, each written under its @SerializedName
 * key and null until set. equals and hashCode both use these three fields, and toString prints
 * them one per line.
 */
package de.lorbevex.ekz.onleihe.backend.request;

import com.google.gson.annotations.SerializedName;

import static de.lorbevex.ekz.onleihe.util.AppUtils.equalsNullSafe;
import static de.lorbevex.ekz.onleihe.util.AppUtils.hash;

/**
 * DownloadLinkRequest
 */
public class DownloadLinkRequest {
  @SerializedName("cid")
  public String cid = null;

  /**
   * A String, so the id is sent exactly as given, with no numeric parsing.
   */
  @SerializedName("downloadFormatId")
  public String downloadFormatId = null;

    @SerializedName("lang")
    public String lang = null;

   @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Uses getClass, so only instances of exactly this class can be equal.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DownloadLinkRequest downloadLinkRequest = (DownloadLinkRequest) o;
    return !(!equalsNullSafe(this.cid, downloadLinkRequest.cid) ||
        !equalsNullSafe(this.downloadFormatId, downloadLinkRequest.downloadFormatId) ||
        !equalsNullSafe(this.lang, downloadLinkRequest.lang));
  }

  @Override
  public int hashCode() {
    // Combines the three fields that equals compares.
    return hash(cid, downloadFormatId, lang);
  }


  @Override
  public String toString()  {
    final StringBuilder sb = new StringBuilder();
    sb.append("class DownloadLinkRequest {\n");
    sb.append("    cid: ").append(toIndentedString(cid)).append("\n");
    sb.append("    downloadFormatId: ").append(toIndentedString(downloadFormatId)).append("\n");
    sb.append("    lang: ").append(toIndentedString(lang)).append("\n");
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
    // For example, "u\nv" is returned as "u\n    v".
    return o.toString().replace("\n", "\n    ");
  }

}
