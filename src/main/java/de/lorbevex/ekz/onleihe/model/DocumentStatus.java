/*
 * Captures the lending state of one document as Gson reads it from JSON: availability, lending and
 * reservation flags, book list membership, pause state and the dates that go with them, plus a
 * lending id. Every flag is a nullable Boolean, so a missing key stays null and is distinct from
 * false. The class is Parcelable: the parcel constructor and writeToParcel move all eighteen
 * fields in one fixed order, and CREATOR lets Android rebuild an instance. Equality, hashing and
 * toString also cover all eighteen fields in that same order.
 */
package de.lorbevex.ekz.onleihe.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import de.lorbevex.ekz.onleihe.util.AppUtils;
import de.lorbevex.ekz.onleihe.util.ParcelUtils;

import java.util.Date;

/**
 * the status of a single document.
 */
public class DocumentStatus implements Parcelable {

    /**
     * Like every flag here, this field has three states: true, false, or null when the JSON did
     * not carry the key, so callers testing it must handle null before unboxing to a primitive
     * boolean.
     */
    @SerializedName("automaticLending")
    public Boolean automaticLending = null;

    /**
     * whether the document is available.
     */
    @SerializedName("available")
    public Boolean available = null;

    /**
     * the date when the document will be available.
     */
    @SerializedName("availableDate")
    public Date availableDate = null;

    @SerializedName("bookListBlockDate")
    public Date bookListBlockDate = null;

    @SerializedName("canBlock")
    public Boolean canBlock = null;

    /**
     * whether the document can be lent.
     */
    @SerializedName("canLend")
    public Boolean canLend = null;

    /**
     * whether the document can be reserved.
     */
    @SerializedName("canReserve")
    public Boolean canReserve = null;

    @SerializedName("deleted")
    public Boolean deleted = null;

    /**
     * whether this document is in the book list.
     */
    @SerializedName("inBookList")
    public Boolean inBookList = null;

    /**
     * the id of the lending.
     */
    @SerializedName("lendingId")
    public String lendingId = null;

    /**
     * whether the document is lent.
     */
    @SerializedName("lent")
    public Boolean lent = null;

    /**
     * the date until the document is lent.
     */
    @SerializedName("lentUntilDate")
    public Date lentUntilDate = null;

    /**
     * paused and pausedUntil are independent fields; nothing here requires pausedUntil to be set
     * when paused is true or cleared when it is false.
     */
    @SerializedName("paused")
    public Boolean paused = null;

    @SerializedName("pausedUntil")
    public Date pausedUntil = null;

    @SerializedName("reservable")
    public Boolean reservable = null;

    /**
     * whether this document is reserved.
     */
    @SerializedName("reserved")
    public Boolean reserved = null;

    /**
     * This flag is stored separately from reserved and canLend; the class derives none of its
     * flags from the others, so they can disagree if the source data does.
     */
    @SerializedName("reservedAndReadyForLending")
    public Boolean reservedAndReadyForLending = null;

    @SerializedName("unlimited")
    public Boolean unlimited = null;

    /**
     * Creates a new DocumentStatus instance.
     */
    public DocumentStatus() {}

    /**
     * reads a new DocumentStatus instance from a parcel.
     * @param source the source to read from.
     */
    protected DocumentStatus(final Parcel source) {
        // The read sequence must mirror writeToParcel exactly: thirteen Booleans, four Dates and
        // one String in declaration order. A parcel stores no names, so inserting or reordering a
        // single read shifts every later value into the wrong field.
        this.automaticLending = ParcelUtils.readBoolean(source);
        this.available = ParcelUtils.readBoolean(source);
        this.availableDate = ParcelUtils.readDate(source);
        this.bookListBlockDate = ParcelUtils.readDate(source);
        this.canBlock = ParcelUtils.readBoolean(source);
        this.canLend = ParcelUtils.readBoolean(source);
        this.canReserve = ParcelUtils.readBoolean(source);
        this.deleted = ParcelUtils.readBoolean(source);
        this.inBookList = ParcelUtils.readBoolean(source);
        // lendingId is the only String and uses the parcel's own readString; it sits between
        // inBookList and lent on both the read and the write side.
        this.lendingId = source.readString();
        this.lent = ParcelUtils.readBoolean(source);
        this.lentUntilDate = ParcelUtils.readDate(source);
        this.paused = ParcelUtils.readBoolean(source);
        this.pausedUntil = ParcelUtils.readDate(source);
        this.reservable = ParcelUtils.readBoolean(source);
        this.reserved = ParcelUtils.readBoolean(source);
        this.reservedAndReadyForLending = ParcelUtils.readBoolean(source);
        this.unlimited = ParcelUtils.readBoolean(source);
    }

    @Override
    public int describeContents() {
        // Zero means no file descriptors are in the parcel; only flags, dates and a string are
        // written.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // When adding a field, append its write here and the matching read in the parcel
        // constructor at the same position, and read each field back with the ParcelUtils reader
        // that matches its writer.
        ParcelUtils.writeBoolean(dest, this.automaticLending);
        ParcelUtils.writeBoolean(dest, this.available);
        ParcelUtils.writeDate(dest, this.availableDate);
        ParcelUtils.writeDate(dest, this.bookListBlockDate);
        ParcelUtils.writeBoolean(dest, this.canBlock);
        ParcelUtils.writeBoolean(dest, this.canLend);
        ParcelUtils.writeBoolean(dest, this.canReserve);
        ParcelUtils.writeBoolean(dest, this.deleted);
        ParcelUtils.writeBoolean(dest, this.inBookList);
        dest.writeString(this.lendingId);
        ParcelUtils.writeBoolean(dest, this.lent);
        ParcelUtils.writeDate(dest, this.lentUntilDate);
        ParcelUtils.writeBoolean(dest, this.paused);
        ParcelUtils.writeDate(dest, this.pausedUntil);
        ParcelUtils.writeBoolean(dest, this.reservable);
        ParcelUtils.writeBoolean(dest, this.reserved);
        ParcelUtils.writeBoolean(dest, this.reservedAndReadyForLending);
        ParcelUtils.writeBoolean(dest, this.unlimited);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final DocumentStatus documentStatus = (DocumentStatus) o;
        // Two statuses are equal only when all eighteen fields match, so any single changed flag
        // or date makes them differ; compare individual fields when only one aspect, such as
        // availability, matters.
        return AppUtils.equalsNullSafe(this.automaticLending, documentStatus.automaticLending)
               && AppUtils.equalsNullSafe(this.available, documentStatus.available)
               && AppUtils.equalsNullSafe(this.availableDate, documentStatus.availableDate)
               && AppUtils.equalsNullSafe(this.bookListBlockDate, documentStatus.bookListBlockDate)
               && AppUtils.equalsNullSafe(this.canBlock, documentStatus.canBlock)
               && AppUtils.equalsNullSafe(this.canLend, documentStatus.canLend)
               && AppUtils.equalsNullSafe(this.canReserve, documentStatus.canReserve)
               && AppUtils.equalsNullSafe(this.deleted, documentStatus.deleted)
               && AppUtils.equalsNullSafe(this.inBookList, documentStatus.inBookList)
               && AppUtils.equalsNullSafe(this.lendingId, documentStatus.lendingId)
               && AppUtils.equalsNullSafe(this.lent, documentStatus.lent)
               && AppUtils.equalsNullSafe(this.lentUntilDate, documentStatus.lentUntilDate)
               && AppUtils.equalsNullSafe(this.paused, documentStatus.paused)
               && AppUtils.equalsNullSafe(this.pausedUntil, documentStatus.pausedUntil)
               && AppUtils.equalsNullSafe(this.reservable, documentStatus.reservable)
               && AppUtils.equalsNullSafe(this.reserved, documentStatus.reserved)
               && AppUtils.equalsNullSafe(this.reservedAndReadyForLending, documentStatus.reservedAndReadyForLending)
               && AppUtils.equalsNullSafe(this.unlimited, documentStatus.unlimited);
    }

    @Override
    public int hashCode() {
        // The hash uses the same eighteen fields in the same order as equals; keep both lists in
        // step when adding a field so that equal statuses still hash alike.
        return AppUtils.hash(this.automaticLending, this.available, this.availableDate, this.bookListBlockDate, this.canBlock, this.canLend, this.canReserve, this.deleted, this.inBookList, this.lendingId, this.lent, this.lentUntilDate, this.paused, this.pausedUntil, this.reservable, this.reserved, this.reservedAndReadyForLending, this.unlimited);
    }

    @Override
    public String toString() {

        final StringBuilder sb = new StringBuilder();
        sb.append("class DocumentStatus {\n");

        // Every field is printed, including nulls, which appear as the text null; for example an
        // unknown available flag prints as available: null.
        sb.append("    automaticLending: ").append(toIndentedString(this.automaticLending)).append("\n");
        sb.append("    available: ").append(toIndentedString(this.available)).append("\n");
        sb.append("    availableDate: ").append(toIndentedString(this.availableDate)).append("\n");
        sb.append("    bookListBlockDate: ").append(toIndentedString(this.bookListBlockDate)).append("\n");
        sb.append("    canBlock: ").append(toIndentedString(this.canBlock)).append("\n");
        sb.append("    canLend: ").append(toIndentedString(this.canLend)).append("\n");
        sb.append("    canReserve: ").append(toIndentedString(this.canReserve)).append("\n");
        sb.append("    deleted: ").append(toIndentedString(this.deleted)).append("\n");
        sb.append("    inBookList: ").append(toIndentedString(this.inBookList)).append("\n");
        sb.append("    lendingId: ").append(toIndentedString(this.lendingId)).append("\n");
        sb.append("    lent: ").append(toIndentedString(this.lent)).append("\n");
        sb.append("    lentUntilDate: ").append(toIndentedString(this.lentUntilDate)).append("\n");
        sb.append("    paused: ").append(toIndentedString(this.paused)).append("\n");
        sb.append("    pausedUntil: ").append(toIndentedString(this.pausedUntil)).append("\n");
        sb.append("    reservable: ").append(toIndentedString(this.reservable)).append("\n");
        sb.append("    reserved: ").append(toIndentedString(this.reserved)).append("\n");
        sb.append("    reservedAndReadyForLending: ").append(toIndentedString(this.reservedAndReadyForLending)).append("\n");
        sb.append("    unlimited: ").append(toIndentedString(this.unlimited)).append("\n");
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
        // Date, Boolean and String values print on a single line unless the text itself contains a
        // break, in which case each following line gets four spaces.
        return o.toString().replace("\n", "\n    ");
    }


    /**
     * Android finds this static field by name when unparceling; createFromParcel hands the parcel
     * to the protected constructor, which consumes exactly the eighteen values writeToParcel
     * produced, and newArray allocates an empty typed array of the given size.
     */
    public static final Creator<DocumentStatus> CREATOR = new Creator<DocumentStatus>() {

        @Override
        public DocumentStatus createFromParcel(final Parcel source) {
            return new DocumentStatus(source);
        }

        @Override
        public DocumentStatus[] newArray(final int size) {
            return new DocumentStatus[size];
        }
    };

}
