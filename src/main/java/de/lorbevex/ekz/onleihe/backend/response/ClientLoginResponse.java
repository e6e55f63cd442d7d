/*
 * Holds the login reply Gson reads from JSON: an access token with its expiry value, plus the
 * capability data that a capabilities reply also carries. That data is the download formats, media
 * version type ids, update flags, notifications and warnings. equals walks all eight fields and
 * stops at the first mismatch. hashCode feeds the same eight to hash, so equal objects agree on
 * their hash, and toString prints every field.
 */
package de.lorbevex.ekz.onleihe.backend.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import static de.lorbevex.ekz.onleihe.util.AppUtils.equalsNullSafe;
import static de.lorbevex.ekz.onleihe.util.AppUtils.hash;

/**
 * raw client login response
 */

public class ClientLoginResponse {
  @SerializedName("accessToken")
  public String accessToken;
  /**
   * Like the other list fields, this stays null, not empty, when the reply omits the key.
   */
  @SerializedName("downloadFormats")
  public List<String> downloadFormats = null;
  /**
   * A boxed Long, so an absent key leaves it null; unboxing it to a long in that state throws
   * NullPointerException.
   */
  @SerializedName("expiresInSecs")
  public Long expiresInSecs;
  /**
   * Boolean wrappers keep "not sent" (null) apart from false.
   */
  @SerializedName("forceUpdate")
  public Boolean forceUpdate;
  @SerializedName("mediaVersionTypeIds")
  public List<String> mediaVersionTypeIds = null;
  @SerializedName("newVersionAvailable")
  public Boolean newVersionAvailable;
  @SerializedName("notifications")
  public List<String> notifications = null;
  @SerializedName("warnings")
  public List<String> warnings = null;

  @Override
  public boolean equals(java.lang.Object object) {
    if (this == object) return true;
    if (object == null || getClass() != object.getClass()) return false;

    ClientLoginResponse that = (ClientLoginResponse) object;

    if (!equalsNullSafe(accessToken, that.accessToken)) return false;
    if (!equalsNullSafe(downloadFormats, that.downloadFormats)) return false;
    if (!equalsNullSafe(expiresInSecs, that.expiresInSecs)) return false;
    if (!equalsNullSafe(forceUpdate, that.forceUpdate)) return false;
    if (!equalsNullSafe(mediaVersionTypeIds, that.mediaVersionTypeIds))
      return false;
    if (!equalsNullSafe(newVersionAvailable, that.newVersionAvailable))
      return false;
    if (!equalsNullSafe(notifications, that.notifications)) return false;
    return equalsNullSafe(warnings, that.warnings);

  }

  @Override
  public int hashCode() {
    // The eight fields here are the ones that equals compares, in the same order.
    return hash(accessToken, downloadFormats, expiresInSecs, forceUpdate,
                mediaVersionTypeIds, newVersionAvailable, notifications,
                warnings);
  }


  @Override
  public String toString() {

    return "class ClientLoginResponse {\n" +
           "    accessToken: " + toIndentedString(accessToken) + "\n" +
           "    downloadFormats: " + toIndentedString(downloadFormats) + "\n" +
           "    expiresInSecs: " + toIndentedString(expiresInSecs) + "\n" +
           "    forceUpdate: " + toIndentedString(forceUpdate) + "\n" +
           "    mediaVersionTypeIds: " +
           toIndentedString(mediaVersionTypeIds) + "\n" +
           "    newVersionAvailable: " +
           toIndentedString(newVersionAvailable) + "\n" +
           "    notifications: " + toIndentedString(notifications) + "\n" +
           "    warnings: " + toIndentedString(warnings) + "\n" +
           "}";
  }

  /**
   * Shifts continuation lines of a nested value four spaces right so multi-line list text nests
   * under its label. Null prints as the word null.
   */
  private String toIndentedString(java.lang.Object object) {
    if (object == null) {
      return "null";
    }
    return object.toString().replace("\n", "\n    ");
  }

}
