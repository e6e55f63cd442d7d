package de.lorbevex.ekz.onleihe.model.local;

import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.lorbevex.ekz.onleihe.model.DownloadLink;
import de.lorbevex.ekz.onleihe.util.DateUtils;

import java.util.Date;
import java.util.Objects;

/**
 * Models a single track of a download that consists of multiple audio
 * tracks.
 */
public class MediaTrack extends Jsonable {

    private static final String TAG = MediaTrack.class.getSimpleName();
    /**
     * Each field below reads either its short JSON name or the older m-prefixed name, but Gson
     * always writes the short name.
     */
    @Expose
    @SerializedName(value = "duration", alternate = "mDuration")
    private int mDuration;
    @Expose
    @SerializedName(value = "size", alternate = "mSize")
    private long mSize;
    @Expose
    @SerializedName(value = "title", alternate = "mTitle")
    private String mTitle;
    @Expose
    @SerializedName(value = "drmUrl", alternate = "mDRMUrl")
    private String mDRMUrl;
    @Expose
    @SerializedName(value = "track", alternate = "mTracknumber")
    private int mTracknumber;
    @Expose
    @SerializedName(value = "validFor", alternate = "mValidFor")
    private String mValidFor;
    @Expose
    @SerializedName(value = "validFrom", alternate = "mValidFrom")
    private Date mValidFrom;
    @Expose
    @SerializedName(value = "author", alternate = "mAuthor")
    private String mAuthor;

    /**
     * Creates a MediaTrack from a given DownloadLink
     *
     * @param downloadLink the link to take the track data from
     * @param author       the author of the track
     */
    public MediaTrack(DownloadLink downloadLink, String author) {
        // Missing values fall back to defaults: an unknown duration becomes Integer.MAX_VALUE, an
        // unknown size becomes 0 and an unknown part number becomes track 1.
        if (downloadLink.duration == null) {
            mDuration = Integer.MAX_VALUE;
        } else {
            mDuration = downloadLink.duration;
        }
        if (downloadLink.size == null) {
            mSize = 0;
        } else {
            mSize = downloadLink.size;
        }
        if (downloadLink.partNo == null) {
            mTracknumber = 1;
        } else {
            mTracknumber = downloadLink.partNo.intValue();
        }
        mAuthor = author;
        mTitle = downloadLink.name;
        mDRMUrl = downloadLink.url;
        mValidFor = downloadLink.validFor;
        mValidFrom = downloadLink.validFrom;
    }

    /**
     * Creates a MediaTrack from a given OnDeviceAudioData
     *
     * @param audioData the stored audio data to take the track data from
     * @param author    the author of the track
     */
    public MediaTrack(OnDeviceStorage.OnDeviceAudioData audioData, String author) {
        // Tracks restored from device storage carry an empty DRM URL and get a fixed validity of
        // "P1T" starting now.
        mDuration = audioData.mDuration;
        mSize = audioData.mSize;
        mTracknumber = audioData.mTracknumber;
        mAuthor = author;
        mTitle = audioData.mTitle;
        mDRMUrl = "";
        mValidFor = "P1T";
        mValidFrom = new Date();
    }

    /**
     * Returns true, if the DRM of this MediaTrack is still valid
     */
    public boolean isDRMStillValid() {
        // Tracks without validity data count as valid, and so does a duration that cannot be
        // parsed; only a successfully parsed duration can make this false.
        if (mValidFrom == null || mValidFor == null) {
            return true;
        }
        try {
            final Date validUntil = DateUtils.addIsoDuration(new Date(), mValidFor);
            return validUntil.getTime() > System.currentTimeMillis();
        } catch (final Exception e) {
            Log.w(TAG, "Error parsing DRM duration date.", e);
            return true;
        }
    }

    /**
     * Returns the author
     */
    public String getAuthor() {
        return mAuthor;
    }

    /**
     * Sets the author
     */
    public void setAuthor(String author) {
        mAuthor = author;
    }

    /**
     * Returns the duration
     */
    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    /**
     * Returns the size
     */
    public long getSize() {
        return mSize;
    }

    public void setSize(long size) {
        mSize = size;
    }

    /**
     * Returns the title
     */
    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Returns the DRM Url
     */
    public String getDRMUrl() {
        return mDRMUrl;
    }

    public void setDRMUrl(String drmUrl) {
        mDRMUrl = drmUrl;
    }

    /**
     * Returns the number of this Track in the download
     */
    public int getTracknumber() {
        return mTracknumber;
    }

    public void setTracknumber(int tracknumber) {
        mTracknumber = tracknumber;
    }

    /**
     * Returns the validFrom date
     */
    public Date getValidFrom() {
        return mValidFrom;
    }

    public void setValidFrom(Date validFrom) {
        mValidFrom = validFrom;
    }

    /**
     * Returns the validity duration
     */
    public String getValidFor() {
        return mValidFor;
    }

    public void setValidFor(String validFor) {
        mValidFor = validFor;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MediaTrack track = (MediaTrack) o;

        // Objects.equals boxes the primitive fields, so they compare by value just like the
        // reference fields.
        return Objects.equals(this.mAuthor, track.mAuthor) &&
                Objects.equals(this.mDuration, track.mDuration) &&
                Objects.equals(this.mSize, track.mSize) &&
                Objects.equals(this.mTitle, track.mTitle) &&
                Objects.equals(this.mDRMUrl, track.mDRMUrl) &&
                Objects.equals(this.mValidFrom, track.mValidFrom) &&
                Objects.equals(this.mValidFor, track.mValidFor) &&
                Objects.equals(this.mTracknumber, track.mTracknumber);
    }

    @Override
    public int hashCode() {
        // Hashes a subset of the fields used in equals; validFrom and validFor are left out, so
        // equal tracks still hash alike.
        return Objects.hash(mAuthor, mDuration, mSize, mTitle, mDRMUrl, mTracknumber);
    }

    @Override
    public String toString() {
        return "class MediaTrack {\n" +
                "    author: " + toIndentedString(mAuthor) + "\n" +
                "    duration: " + toIndentedString(mDuration) + "\n" +
                "    size: " + toIndentedString(mSize) + "\n" +
                "    title: " + toIndentedString(mTitle) + "\n" +
                "    drmURL: " + toIndentedString(mDRMUrl) + "\n" +
                "    tracknumber: " + toIndentedString(mTracknumber) + "\n" +
                "    validFrom: " + toIndentedString(mValidFrom) + "\n" +
                "    validFor: " + toIndentedString(mValidFor) + "\n" +
                "}";
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(Object o) {
        if (o == null) {
            return "null";
        }
        // Nested line breaks get four extra spaces, e.g. "a\nb" becomes "a\n    b", so multi-line
        // values stay inside the block.
        return o.toString().replace("\n", "\n    ");
    }
}
