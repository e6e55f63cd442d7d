/*
 * Holds what Gson reads from a client capabilities reply: supported download formats, media
 * version type ids, two update flags, and lists of notifications and warnings. Its fields are
 * those of ClientLoginResponse without the access token and expiry. It compares, hashes and prints
 * them in the same way as that class.
 */
package de.lorbevex.ekz.onleihe.backend.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import static de.lorbevex.ekz.onleihe.util.AppUtils.equalsNullSafe;
import static de.lorbevex.ekz.onleihe.util.AppUtils.hash;

/**
 * raw client capabilities response
 */

public class ClientCapabiltiesResponse {
  /**
   * The list fields start as null, and a reply that omits the key leaves them null rather than
   * empty. Callers must check for null before iterating.
   */
  @SerializedName("downloadFormats")
  public List<String> downloadFormats = null;
  /**
   * The flags are Boolean wrappers, so a missing flag stays null, distinct from false; unboxing
   * such a null into a boolean throws NullPointerException.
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

    ClientCapabiltiesResponse that = (ClientCapabiltiesResponse) object;

    // Comparison stops at the first differing field; the two longer checks are split over two
    // lines but follow the same pattern.
    if (!equalsNullSafe(downloadFormats, that.downloadFormats)) return false;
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
    // Passes the same six fields that equals compares, so equal objects agree on their hash.
    return hash(downloadFormats, forceUpdate, mediaVersionTypeIds,
                newVersionAvailable, notifications, warnings);
  }


  @Override
  public String toString() {
    return "class ClientLoginResponse {\n" +
           "    downloadFormats: " + toIndentedString(downloadFormats) + "\n" +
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
   * Continuation lines of nested list text get four extra spaces so they stay inside the printed
   * block. A null field prints as null.
   */
  private String toIndentedString(java.lang.Object object) {
    if (object == null) {
      return "null";
    }
    return object.toString().replace("\n", "\n    ");
  }

}
