/*
 * Metadata entry pairing a resource URL with a name, made Parcelable so it can be carried inside
 * ExoPlayer metadata and rebuilt through CREATOR.
 */
package com.branovex.android.player;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A pair of an url and a name for a resource.
 */
class UrlNamePair implements com.google.android.exoplayer2.metadata.Metadata.Entry {

	public static final Parcelable.Creator<UrlNamePair> CREATOR = new Parcelable.Creator<UrlNamePair>() {
		public UrlNamePair createFromParcel(Parcel in) {
			return new UrlNamePair(in);
		}

		public UrlNamePair[] newArray(int size) {
			return new UrlNamePair[size];
		}
	};
	public final String url;
	public final String name;

	UrlNamePair(String url, String name) {
		this.url = url;
		this.name = name;

	}

	/**
	 * Reads url then name, the order writeToParcel writes them; changing one order without the
	 * other swaps the two fields.
	 */
	UrlNamePair(Parcel parcel) {
		url = parcel.readString();
		name = parcel.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
		dest.writeString(name);
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
