/*
 * Collects the fields of a contact message under the JSON keys Gson uses for each. These are
 * sender details, a text and title, an error string, a media id, and os, software and device
 * strings. equals compares all thirteen fields in declaration order, while hashCode feeds only
 * cid, lang and lid to hash. Equal objects share those three values and so share a hash, as long
 * as hash depends only on its arguments. Requests differing only in, say, text collide in hash
 * tables, costing lookups but not correctness.
 */
package de.lorbevex.ekz.onleihe.backend.response;

import com.google.gson.annotations.SerializedName;

import static de.lorbevex.ekz.onleihe.util.AppUtils.equalsNullSafe;
import static de.lorbevex.ekz.onleihe.util.AppUtils.hash;

/**
 * a contact request
 */

public class ContactRequest {
  @SerializedName("cid")
  public String cid;
  @SerializedName("lang")
  public String lang;
  @SerializedName("lid")
  public String lid;
  @SerializedName("userName")
  public String userName;
  @SerializedName("email")
  public String email;
  @SerializedName("userNumber")
  public String userNumber;
  @SerializedName("mediaId")
  public String mediaId;
  @SerializedName("text")
  public String text;
  @SerializedName("title")
  public String title;
  @SerializedName("error")
  public String error;
  @SerializedName("os")
  public String os;
  @SerializedName("software")
  public String software;
  @SerializedName("device")
  public String device;

  @Override
  public boolean equals(java.lang.Object object) {
    if (this == object) return true;
    if (object == null || getClass() != object.getClass()) return false;

    ContactRequest request = (ContactRequest) object;

    // Returns false at the first differing field; all thirteen must match for true.
    if (!equalsNullSafe(cid, request.cid)) return false;
    if (!equalsNullSafe(lang, request.lang)) return false;
    if (!equalsNullSafe(lid, request.lid)) return false;
    if (!equalsNullSafe(userName, request.userName)) return false;
    if (!equalsNullSafe(email, request.email)) return false;
    if (!equalsNullSafe(userNumber, request.userNumber)) return false;
    if (!equalsNullSafe(mediaId, request.mediaId)) return false;
    if (!equalsNullSafe(text, request.text)) return false;
    if (!equalsNullSafe(title, request.title)) return false;
    if (!equalsNullSafe(error, request.error)) return false;
    if (!equalsNullSafe(os, request.os)) return false;
    if (!equalsNullSafe(software, request.software)) return false;
    return equalsNullSafe(device, request.device);

  }

  @Override
  public int hashCode() {
    // Only three of the thirteen fields are hashed. Any change that makes equals ignore one of
    // these three would make equal objects hash differently.
    return hash(cid, lang, lid);
  }


  @Override
  public String toString() {
    return "class ContactRequest {\n" +
           "    cid: " + toIndentedString(cid) + "\n" +
           "    lang: " + toIndentedString(lang) + "\n" +
           "    lid: " + toIndentedString(lid) + "\n" +
           "    userName: " + toIndentedString(userName) + "\n" +
           "    email: " + toIndentedString(email) + "\n" +
           "    userNumber: " + toIndentedString(userNumber) + "\n" +
           "    mediaId: " + toIndentedString(mediaId) + "\n" +
           "    text: " + toIndentedString(text) + "\n" +
           "    title: " + toIndentedString(title) + "\n" +
           "    error: " + toIndentedString(error) + "\n" +
           "    os: " + toIndentedString(os) + "\n" +
           "    software: " + toIndentedString(software) + "\n" +
           "    device: " + toIndentedString(device) + "\n" +
           "}";
  }

  /**
   * For a multi-line text "a\nb", the label line becomes "    text: a\n    b", so the second line
   * lines up with the field labels. A null field prints as null.
   */
  private String toIndentedString(java.lang.Object object) {
    if (object == null) {
      return "null";
    }
    return object.toString().replace("\n", "\n    ");
  }

}
