/*
 * Gson request body with clientId, clientPass, lang and version, each written under its
 * @SerializedName key and null until set. equals and hashCode cover all four fields null-safely,
 * and toString lists each one on its own line.
 */
package de.lorbevex.ekz.onleihe.backend.request;

import com.google.gson.annotations.SerializedName;

import static de.lorbevex.ekz.onleihe.util.AppUtils.equalsNullSafe;
import static de.lorbevex.ekz.onleihe.util.AppUtils.hash;

/**
 * ClientLoginRequest
 */
public class ClientLoginRequest {
  @SerializedName("clientId")
  public String clientId = null;

  @SerializedName("clientPass")
  public String clientPass = null;

  @SerializedName("lang")
  public String lang = null;

  /**
   * Kept as a String, so the version text is sent exactly as given.
   */
  @SerializedName("version")
  public String version = null;

   @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // getClass comparison, so a subclass instance never matches.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ClientLoginRequest clientLoginRequest = (ClientLoginRequest) o;
    return !(!equalsNullSafe(this.clientId, clientLoginRequest.clientId) ||
        !equalsNullSafe(this.clientPass, clientLoginRequest.clientPass) ||
        !equalsNullSafe(this.lang, clientLoginRequest.lang) ||
        !equalsNullSafe(this.version, clientLoginRequest.version));
  }

  @Override
  public int hashCode() {
    // Uses the same four fields that equals compares.
    return hash(clientId, clientPass, lang, version);
  }

  @Override
  public String toString()  {
    final StringBuilder sb = new StringBuilder();
    sb.append("class ClientLoginRequest {\n");
    sb.append("    clientId: ").append(toIndentedString(clientId)).append("\n");
    sb.append("    clientPass: ").append(toIndentedString(clientPass)).append("\n");
    sb.append("    lang: ").append(toIndentedString(lang)).append("\n");
    sb.append("    version: ").append(toIndentedString(version)).append("\n");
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
    // For example, "m\nn" becomes "m\n    n".
    return o.toString().replace("\n", "\n    ");
  }

}
