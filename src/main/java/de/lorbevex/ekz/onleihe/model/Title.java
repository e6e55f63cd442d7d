/*
 * Title holds the metadata of one media title and travels between Android components as a
 * Parcelable. writeToParcel writes a fixed sequence of fields that the private Parcel constructor
 * reads back in the same order, and CREATOR hands that constructor to the framework. Dates travel
 * as epoch milliseconds, with 0 standing for no date. acsmLink, hinweis, expiryDate, length, both
 * section-header flags and filled are not written, so a parceled copy has their default values.
 */
package de.lorbevex.ekz.onleihe.model;

import android.os.Parcel;
import android.os.Parcelable;

import de.lorbevex.ekz.onleihe.common.Constants;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Title implements Parcelable {

    /** Link zu einem Acsm-Dokument */
    public String acsmLink;
    /** Hinweis */
    public String hinweis;
    /** Ablaufdatum des Titels */
    public String expiryDate;
    /** Id des Titels */
    public String id;
    /** Titel-Id */
    public String titleId;
    /** Haupttitel des Buches */
    public String maintitle;
    /** Untertitel des Buches */
    public String subtitle;
    /** Autoren des Titles */
    public List<String> authorList = new ArrayList<String>();
    /** Wichtiger Detailtext1 zum Titel */
    public String detailText1 = "";
    /** Wichtiger Detailtext2 zum Titel */
    public String detailText2 = "";
    /** Wichtiger Detailtext3 zum Titel */
    public String detailText3 = "";
    /** Herausgeber */
    public String publisher;
    /** Erscheinungsdatum */
    public Date publicationDate;
    /** Verfügbare Lizenzen */
    public int availableLicenses;
    /** Gesamtlizenzen */
    public int totalLicenses;
    /** Anzahl der Reservierungen */
    public int totalReservations;
    /** Sprache */
    public String language;
    /** Url einer Probe */
    public String sampleUrl;
    /** CoverimageUrl */
    public String coverImageUrl;
    /** CoverimageUrl groß */
    public String largeCoverImageUrl;
    /** Lendingperiod */
    public String lendingPeriod;
    /** Reservierungsstatus */
    public int reservationStatus;
    /** Reservierungsdatum */
    public Date reservationDate;
    /** Verfügbarkeit */
    public boolean available = false;
    /** Ab wann verfügbar */
    public Date availableFrom = new Date();
    /** Objekttyp */
    public String mediaType;
    /** Ist dieser Titel ein Section-Header? */
    public boolean isSectionHeader = false;
    /** Ist dieser Titel ein Hinweis-Section-Header? */
    public boolean isHinweisSectionHeader = false;
    /** Liste der Dateien zum Herunterladen */
    public List<DownloadEntry> downloadList = new ArrayList<DownloadEntry>();
    /** Länge */
    public String length;

    /** Flag, ob dieses Objekt gefüllt ist. */
    public boolean filled = false;

    /**
     * Leerer Konstruktor
     */
    public Title() {
    }

    /**
     * Konstruktor
     */
    private Title(final Parcel source) {
        // Reads must match the write order in writeToParcel exactly; moving or dropping one read
        // shifts every field read after it.
        id = source.readString();
        coverImageUrl = source.readString();
        largeCoverImageUrl = source.readString();
        maintitle = source.readString();
        subtitle = source.readString();
        mediaType = source.readString();
        titleId = source.readString();
        // readStringList fills the list it is given, so a fresh list is created first.
        authorList = new ArrayList<String>();
        source.readStringList(authorList);
        // A stored 0 leaves publicationDate null; any value of 0 or below is treated as no date,
        // so a real date at or before the epoch does not survive the round trip.
        Long date = source.readLong();
        if ((date != null) && (date > 0)) {
            publicationDate = new Date(date);
        }
        publisher = source.readString();
        language = source.readString();
        sampleUrl = source.readString();
        detailText1 = source.readString();
        detailText2 = source.readString();
        detailText3 = source.readString();
        totalLicenses = source.readInt();
        availableLicenses = source.readInt();
        totalReservations = source.readInt();
        date = source.readLong();
        // On 0 the field keeps its initializer, so a title written without availableFrom comes
        // back with the current time rather than null.
        if ((date != null) && (date > 0)) {
            availableFrom = new Date(date);
        }
        lendingPeriod = source.readString();
        reservationStatus = source.readInt();
        date = source.readLong();
        if ((date != null) && (date > 0)) {
            reservationDate = new Date(date);
        }
        // available was written as 1 for true and 0 for false.
        available = source.readInt() == 1;
        // downloadList already holds the empty list from its initializer, and readTypedList fills
        // it using the DownloadEntry creator.
        source.readTypedList(downloadList, DownloadEntry.CREATOR);
    }

    @Override
    public int describeContents() {
        // No special contents such as file descriptors are written, so no flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(coverImageUrl);
        dest.writeString(largeCoverImageUrl);
        dest.writeString(maintitle);
        dest.writeString(subtitle);
        dest.writeString(mediaType);
        dest.writeString(titleId);
        dest.writeStringList(authorList);
        // Null dates are written as 0L, which the reader turns back into no date.
        if (publicationDate != null) {
            dest.writeLong(publicationDate.getTime());
        } else {
            dest.writeLong(0L);
        }
        dest.writeString(publisher);
        dest.writeString(language);
        dest.writeString(sampleUrl);
        dest.writeString(detailText1);
        dest.writeString(detailText2);
        dest.writeString(detailText3);
        dest.writeInt(totalLicenses);
        dest.writeInt(availableLicenses);
        dest.writeInt(totalReservations);
        if (availableFrom != null) {
            dest.writeLong(availableFrom.getTime());
        } else {
            dest.writeLong(0L);
        }
        dest.writeString(lendingPeriod);
        dest.writeInt(reservationStatus);
        if (reservationDate != null) {
            dest.writeLong(reservationDate.getTime());
        } else {
            dest.writeLong(0L);
        }
        // Booleans go into the parcel as an int, 1 or 0.
        dest.writeInt(available ? 1 : 0);
        dest.writeTypedList(downloadList);
    }

    /**
     * CREATOR
     */
    public static final Parcelable.Creator<Title> CREATOR = new Parcelable.Creator<Title>() {
        @Override
        public Title createFromParcel(final Parcel in) {
            // The framework calls this to rebuild a Title; all reading is done by the private
            // constructor.
            return new Title(in);
        }

        @Override
        public Title[] newArray(final int size) {
            // Returns an array of nulls for the framework to fill.
            return new Title[size];
        }
    };

    /**
     * Liefert einen String mit allen Authoren
     * 
     * @return Autorenstring
     */
    public String getAuthorString() {
        // Each non-empty author is added with a leading "; ", then the first two characters are
        // cut off. For example, ["A", null, "B"] builds "; A; B" and returns "A; B". A null list,
        // or one with only null or empty entries, gives an empty string.
        String ret = "";
        if (authorList != null) {
            for (String author : authorList) {
                if ((author != null) && (author.length() > 0)) {
                    ret += "; " + author;
                }
            }
            if (ret.length() > 0) {
                ret = ret.substring(2);
            }
        }
        return ret;
    }

    /**
     * Ist dieser Titel ein Hörbuch oder Musik?<br />
     * True, wenn MEDIATYPE_EAUDIO_STREAMING oder MEDIATYPE_EMUSIC_STREAMING
     * 
     * @return Ist Audio?
     */
    public boolean isAudio() {
        // The constant is the receiver of equals, so a null mediaType gives false instead of
        // throwing.
        return Constants.MEDIATYPE_EAUDIO_STREAMING.equals(mediaType)
                || Constants.MEDIATYPE_EMUSIC_STREAMING.equals(mediaType);
    }
}
