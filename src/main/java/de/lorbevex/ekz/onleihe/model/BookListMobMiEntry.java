/*
 * Holds one book list entry (a document id, title, sort position and three timestamps) that Gson
 * fills from JSON and that Android can pass between components as a Parcelable. The parcel
 * constructor and writeToParcel handle the six fields in one fixed order, and the CREATOR field
 * lets the platform rebuild an instance from that stream. Equality, hashing and toString all cover
 * the same six fields.
 */
package de.lorbevex.ekz.onleihe.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import de.lorbevex.ekz.onleihe.util.AppUtils;
import de.lorbevex.ekz.onleihe.util.ParcelUtils;

import java.util.Date;

/**
 * defines one entry inside a book list.
 */
public class BookListMobMiEntry implements Parcelable {

    /**
     * time stamp for when this book list entry has been created
     */
    @SerializedName("created")
    public Date created = null;

    /**
     * the document id
     */
    @SerializedName("did")
    public String did = null;

    /**
     * time stamp of the last modification.
     */
    @SerializedName("modified")
    public Date modified = null;

    /**
     * The sort position of this entry.
     */
    @SerializedName("pos")
    public Integer pos = null;

    /**
     * The date until this document is reserved.
     */
    @SerializedName("reservedUntil")
    public Date reservedUntil = null;

    @SerializedName("title")
    public String title = null;

    /**
     * Defines a new object.
     */
    public BookListMobMiEntry() {}

    /**
     * read a new object from a parcel.
     * @param source the parcel to read from.
     */
    protected BookListMobMiEntry(final Parcel source) {
        // Reads must follow exactly the order writeToParcel uses (created, did, modified, pos,
        // reservedUntil, title) because a parcel stores no field names; swapping two lines would
        // put one field's bytes into another.
        this.created = ParcelUtils.readDate(source);
        this.did = source.readString();
        this.modified = ParcelUtils.readDate(source);
        // Date and Integer fields go through the ParcelUtils readers matching the writers used in
        // writeToParcel, while Strings use the parcel's own readString and writeString pair.
        this.pos = ParcelUtils.readInteger(source);
        this.reservedUntil = ParcelUtils.readDate(source);
        this.title = source.readString();
    }

    @Override
    public int describeContents() {
        // Zero declares that the parcel holds no file descriptors, which fits since only dates, an
        // integer and strings are written.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Any field added to this class must be written here and read in the parcel constructor at
        // the same position, or every later field is read shifted.
        ParcelUtils.writeDate(dest, this.created);
        dest.writeString(this.did);
        ParcelUtils.writeDate(dest, this.modified);
        ParcelUtils.writeInteger(dest, this.pos);
        ParcelUtils.writeDate(dest, this.reservedUntil);
        dest.writeString(this.title);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final BookListMobMiEntry bookListEntry = (BookListMobMiEntry) o;
        return AppUtils.equalsNullSafe(this.created, bookListEntry.created)
               && AppUtils.equalsNullSafe(this.did, bookListEntry.did)
               && AppUtils.equalsNullSafe(this.modified, bookListEntry.modified)
               && AppUtils.equalsNullSafe(this.pos, bookListEntry.pos)
               && AppUtils.equalsNullSafe(this.reservedUntil, bookListEntry.reservedUntil)
               && AppUtils.equalsNullSafe(this.title, bookListEntry.title);
    }

    @Override
    public int hashCode() {
        return AppUtils.hash(this.created, this.did, this.modified, this.pos, this.reservedUntil, this.title);
    }

    @Override
    public String toString() {

        final StringBuilder sb = new StringBuilder();
        sb.append("class BookListMobMiEntry {\n");

        sb.append("    created: ").append(toIndentedString(this.created)).append("\n");
        sb.append("    did: ").append(toIndentedString(this.did)).append("\n");
        sb.append("    modified: ").append(toIndentedString(this.modified)).append("\n");
        sb.append("    pos: ").append(toIndentedString(this.pos)).append("\n");
        sb.append("    reservedUntil: ").append(toIndentedString(this.reservedUntil)).append("\n");
        sb.append("    title: ").append(toIndentedString(this.title)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(final Object o) {
        if (o == null) {
            return "null";
        }
        return o.toString().replace("\n", "\n    ");
    }


    /**
     * Android looks up this static field by name to rebuild instances; createFromParcel delegates
     * to the protected parcel constructor, and newArray only allocates an empty array of the
     * requested size.
     */
    public static final Creator<BookListMobMiEntry> CREATOR = new Creator<BookListMobMiEntry>() {

        @Override
        public BookListMobMiEntry createFromParcel(final Parcel source) {
            return new BookListMobMiEntry(source);
        }

        @Override
        public BookListMobMiEntry[] newArray(final int size) {
            return new BookListMobMiEntry[size];
        }
    };

}
