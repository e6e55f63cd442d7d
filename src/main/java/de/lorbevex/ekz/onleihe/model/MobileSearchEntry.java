/*
 * Search result entry that Gson reads from the backend. It is passed on as a Parcel holding a
 * single string, its own JSON text, so nested objects such as cover, link and status need no
 * Parcelable code of their own.
 */
package de.lorbevex.ekz.onleihe.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import de.lorbevex.ekz.onleihe.backend.Serialization;

/**
 * A title as the search returns it. It travels between screens as its JSON text.
 */
public class MobileSearchEntry implements Parcelable {

    @SerializedName("cid")
    public String cid = null;

    @SerializedName("lid")
    public String lid = null;

    @SerializedName("documentId")
    public String documentId = null;

    @SerializedName("title")
    public String title = null;

    @SerializedName("sub")
    public String sub = null;

    @SerializedName("description")
    public String description = null;

    @SerializedName("cover")
    public ImageResources cover = null;

    @SerializedName("type")
    public TitledMediaType type = null;

    @SerializedName("status")
    public DocumentStatus status = null;

    @SerializedName("link")
    public ForwardLink link = null;

    /**
     * Rating from 0 to 50 (tenths of a star).
     */
    @SerializedName("rating")
    public Integer rating = null;

    /**
     * Boxed, so it stays null when the entry has no runtime.
     */
    @SerializedName("runtimeSeconds")
    public Long runtimeSeconds = null;

    public MobileSearchEntry() {}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Serializes every field into one string with the shared Gson instance; createFromParcel
        // reads it back with the same instance.
        dest.writeString(Serialization.getGson().toJson(this));
    }

    public static final Creator<MobileSearchEntry> CREATOR = new Creator<MobileSearchEntry>() {
        @Override
        public MobileSearchEntry createFromParcel(final Parcel source) {
            // Parses the one string that writeToParcel wrote into a new entry.
            return Serialization.getGson().fromJson(source.readString(), MobileSearchEntry.class);
        }

        @Override
        public MobileSearchEntry[] newArray(final int size) {
            return new MobileSearchEntry[size];
        }
    };
}
