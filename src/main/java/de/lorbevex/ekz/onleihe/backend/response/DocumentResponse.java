/*
 * Holds a document's info, text and version strings, filled by Gson from JSON and also passed
 * between Android components as a Parcelable. writeToParcel writes the strings in the order info,
 * text, version. The private Parcel constructor reads them back in that same order. Reordering
 * only one side would swap fields on the receiving end. Equality and hashing use the same three
 * fields.
 */
package de.lorbevex.ekz.onleihe.backend.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import static de.lorbevex.ekz.onleihe.util.AppUtils.equalsNullSafe;
import static de.lorbevex.ekz.onleihe.util.AppUtils.hash;

/**
 * represents a document
 */

public class DocumentResponse implements Parcelable {
  @SerializedName("info")
  public String info;
  @SerializedName("text")
  public String text;
  @SerializedName("version")
  public String version;

  /**
   * Public no-argument constructor for direct creation; the Parcel constructor is private and
   * reached only through CREATOR.
   */
  public DocumentResponse() {
  }

  private DocumentResponse(Parcel in) {
    this.info = in.readString();
    this.text = in.readString();
    this.version = in.readString();
  }

  /**
   * Android looks up this static field by name to rebuild instances from a Parcel. newArray only
   * allocates a typed array of nulls of the requested size.
   */
  public static final Parcelable.Creator<DocumentResponse> CREATOR = new Parcelable.Creator<DocumentResponse>() {
    @Override
    public DocumentResponse createFromParcel(Parcel in) {
      return new DocumentResponse(in);
    }

    @Override
    public DocumentResponse[] newArray(int size) {
      return new DocumentResponse[size];
    }
  };

  @Override
  public boolean equals(java.lang.Object object) {
    if (this == object) return true;
    if (object == null || getClass() != object.getClass()) return false;

    DocumentResponse that = (DocumentResponse) object;

    if (!equalsNullSafe(info, that.info)) return false;
    if (!equalsNullSafe(text, that.text)) return false;
    return equalsNullSafe(version, that.version);
  }

  @Override
  public int hashCode() {
    // Uses the same three fields that equals compares, so equal documents hash alike.
    return hash(info, text, version);
  }


  @Override
  public String toString() {
    return "class DocumentResponse {\n" +
           "    info: " + toIndentedString(info) + "\n" +
           "    text: " + toIndentedString(text) + "\n" +
           "    version: " + toIndentedString(version) + "\n" +
           "}";
  }

  private String toIndentedString(java.lang.Object object) {
    if (object == null) {
      return "null";
    }
    return object.toString().replace("\n", "\n    ");
  }

  @Override
  public int describeContents() {
    // Returns 0 because only strings are written, with no file descriptors.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Parcel's writeString accepts null and readString returns it as null, so unset fields survive
    // the round trip.
    dest.writeString(this.info);
    dest.writeString(this.text);
    dest.writeString(this.version);
  }
}
