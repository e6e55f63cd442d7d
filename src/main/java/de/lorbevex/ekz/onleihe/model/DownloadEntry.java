package de.lorbevex.ekz.onleihe.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Eine Datei eines ausgeliehenen Titels (ein Teil eines Hörbuchs oder das
 * ACSM-Dokument eines E-Books).
 */
public class DownloadEntry implements Parcelable {

	/** Nummer des Teils */
	public int partNumber;
	/** Name der Datei */
	public String name;
	/** Url zum Herunterladen */
	public String downloadUrl;

	public DownloadEntry() {
	}

	private DownloadEntry(final Parcel source) {
		partNumber = source.readInt();
		name = source.readString();
		downloadUrl = source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, int flags) {
		dest.writeInt(partNumber);
		dest.writeString(name);
		dest.writeString(downloadUrl);
	}

	public static final Parcelable.Creator<DownloadEntry> CREATOR = new Parcelable.Creator<DownloadEntry>() {
		@Override
		public DownloadEntry createFromParcel(final Parcel in) {
			return new DownloadEntry(in);
		}

		@Override
		public DownloadEntry[] newArray(final int size) {
			return new DownloadEntry[size];
		}
	};
}
