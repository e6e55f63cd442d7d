/*
 * Parcelable holder for one numbered download part with its name and URL.
 */
package de.lorbevex.ekz.onleihe.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * one downloadable part of a lent title (older version): its number, name and URL.
 */
public class DownloadEntry implements Parcelable {

    public int partNumber;
    public String name;
    public String downloadUrl;

    public DownloadEntry() {}

    /**
     * Reads the values in the order writeToParcel writes them: part number, name, URL. Changing
     * one side without the other mixes up the fields.
     */
    private DownloadEntry(Parcel in) {
        partNumber = in.readInt();
        name = in.readString();
        downloadUrl = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(partNumber);
        dest.writeString(name);
        dest.writeString(downloadUrl);
    }

    /**
     * Android uses this CREATOR to rebuild single entries, and arrays of them, from a Parcel.
     */
    public static final Creator<DownloadEntry> CREATOR = new Creator<DownloadEntry>() {
        @Override
        public DownloadEntry createFromParcel(Parcel source) {
            return new DownloadEntry(source);
        }

        @Override
        public DownloadEntry[] newArray(int size) {
            return new DownloadEntry[size];
        }
    };
}
