package de.lorbevex.ekz.onleihe.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.Objects;

/**
 * A downloadable link for a single part of a document.
 */
public class DownloadLink {

    /**
     * the duration of the downloadable content.
     */
    @SerializedName("duration")
    public Integer duration = null;

    /**
     * the readable name to show to the user
     */
    @SerializedName("name")
    public String name = null;

    /**
     * the number of the document part.
     */
    @SerializedName("partNo")
    public Long partNo = null;

    /**
     * The size of the file in bytes
     */
    @SerializedName("size")
    public Long size = null;

    /**
     * the complete url to receive the data.
     */
    @SerializedName("url")
    public String url = null;

    /**
     * Kept as the raw string from the server. Nothing here parses or checks it.
     */
    @SerializedName("validFor")
    public String validFor = null;

    /**
     * the date since this link is valid.
     */
    @SerializedName("validFrom")
    public Date validFrom = null;

    /**
     * Two links for the same partNo are unequal if any field differs, including url or validFrom.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final DownloadLink downloadLink = (DownloadLink) o;
        return Objects.equals(this.duration, downloadLink.duration)
               && Objects.equals(this.name, downloadLink.name)
               && Objects.equals(this.partNo, downloadLink.partNo)
               && Objects.equals(this.size, downloadLink.size)
               && Objects.equals(this.url, downloadLink.url)
               && Objects.equals(this.validFor, downloadLink.validFor)
               && Objects.equals(this.validFrom, downloadLink.validFrom);
    }

    @Override
    public int hashCode() {
        // Objects.hash over the same seven fields as equals, in the same order. Keep the two lists
        // identical when fields change.
        return Objects.hash(this.duration, this.name, this.partNo, this.size, this.url, this.validFor, this.validFrom);
    }

    @Override
    public String toString() {

        final StringBuilder sb = new StringBuilder();
        sb.append("class DownloadLink {\n");

        sb.append("    duration: ").append(toIndentedString(this.duration)).append("\n");
        sb.append("    name: ").append(toIndentedString(this.name)).append("\n");
        sb.append("    partNo: ").append(toIndentedString(this.partNo)).append("\n");
        sb.append("    size: ").append(toIndentedString(this.size)).append("\n");
        sb.append("    url: ").append(toIndentedString(this.url)).append("\n");
        sb.append("    validFor: ").append(toIndentedString(this.validFor)).append("\n");
        sb.append("    validFrom: ").append(toIndentedString(this.validFrom)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(final Object o) {
        // A field the server left out prints as null instead of throwing.
        if (o == null) {
            return "null";
        }
        // Indents each continuation line by four spaces, so multi-line values stay under their
        // label.
        return o.toString().replace("\n", "\n    ");
    }

}
