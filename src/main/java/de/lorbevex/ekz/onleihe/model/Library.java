package de.lorbevex.ekz.onleihe.model;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.ArrayList;
import java.util.List;

// TEMPORARY SHIM (not committed): the backend developer owns model/Library
public class Library implements Parcelable {
    public String id, name, logoUrl, buttonBackground, buttonText, headerBackground, loginBackground, loginText, linkText;
    public List<String> mediaTypes = new ArrayList<String>();
    public Library() {}
    Library(Parcel in) { id = in.readString(); name = in.readString(); logoUrl = in.readString(); buttonBackground = in.readString(); buttonText = in.readString(); headerBackground = in.readString(); loginBackground = in.readString(); loginText = in.readString(); linkText = in.readString(); in.readStringList(mediaTypes); }
    public int describeContents() { return 0; }
    public void writeToParcel(Parcel d, int f) { d.writeString(id); d.writeString(name); d.writeString(logoUrl); d.writeString(buttonBackground); d.writeString(buttonText); d.writeString(headerBackground); d.writeString(loginBackground); d.writeString(loginText); d.writeString(linkText); d.writeStringList(mediaTypes); }
    public static final Creator<Library> CREATOR = new Creator<Library>() { public Library createFromParcel(Parcel p) { return new Library(p); } public Library[] newArray(int n) { return new Library[n]; } };
}
