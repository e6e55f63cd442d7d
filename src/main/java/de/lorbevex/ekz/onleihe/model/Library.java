/*
 * Library model that Gson fills from backend JSON and that the older screens also use. All fields
 * from both sets are written to a Parcel and read back in one fixed order.
 */
package de.lorbevex.ekz.onleihe.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A library. The backend's list (cid, lid, title, address, status) fills the first fields; the
 * older screens fill the others from their web service (id, name, logo, colours, media types),
 * and hand it on in a Parcel.
 */
public class Library implements Parcelable {

    @SerializedName("cid")
    public String cid = null;

    @SerializedName("lid")
    public String lid = null;

    @SerializedName("title")
    public String title = null;

    /**
     * Address is not parcelled itself; it travels inside the Parcel as a JSON string.
     */
    @SerializedName("address")
    public Address address = null;

    @SerializedName("status")
    public String status = null;

    /**
     * The fields from here on have no SerializedName, so Gson maps them by their own names.
     */
    public String id;
    public String name;
    public String logoUrl;
    public String buttonBackground;
    public String buttonText;
    public String headerBackground;
    public String loginBackground;
    public String loginText;
    public String linkText;
    /**
     * Starts empty and is filled in place when the object is read from a Parcel.
     */
    public List<String> mediaTypes = new ArrayList<String>();

    public Library() {
    }

    /**
     * Reads the 15 values in exactly the order writeToParcel writes them, so any change must be
     * made on both sides.
     */
    private Library(Parcel in) {
        cid = in.readString();
        lid = in.readString();
        title = in.readString();
        // A null address was written as the JSON text null, which Gson turns back into null.
        address = new Gson().fromJson(in.readString(), Address.class);
        status = in.readString();
        id = in.readString();
        name = in.readString();
        logoUrl = in.readString();
        buttonBackground = in.readString();
        buttonText = in.readString();
        headerBackground = in.readString();
        loginBackground = in.readString();
        loginText = in.readString();
        linkText = in.readString();
        // readStringList fills the list that the field initializer has already created.
        in.readStringList(mediaTypes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cid);
        dest.writeString(lid);
        dest.writeString(title);
        dest.writeString(new Gson().toJson(address));
        dest.writeString(status);
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(logoUrl);
        dest.writeString(buttonBackground);
        dest.writeString(buttonText);
        dest.writeString(headerBackground);
        dest.writeString(loginBackground);
        dest.writeString(loginText);
        dest.writeString(linkText);
        dest.writeStringList(mediaTypes);
    }

    /**
     * Android uses this Creator to rebuild a Library, for example for getParcelable in the login
     * screen.
     */
    public static final Creator<Library> CREATOR = new Creator<Library>() {
        @Override
        public Library createFromParcel(Parcel source) {
            return new Library(source);
        }

        @Override
        public Library[] newArray(int size) {
            return new Library[size];
        }
    };
}
