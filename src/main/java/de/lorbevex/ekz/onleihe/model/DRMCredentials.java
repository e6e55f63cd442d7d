/*
 * Groups ten DRM-related values for one asset: asset and variant ids, an authentication token, a
 * backend base URL, several license server and certificate URLs, plus nested CustomData and
 * manfifests objects. Gson fills each field from the JSON key in its annotation, so renaming a
 * Java field alone does not change which key it reads. Equality and hashing use java.util.Objects
 * over all ten fields, and toString prints them in the same order.
 */
package de.lorbevex.ekz.onleihe.model;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * DRMCredentials
 */
public class DRMCredentials {

    /**
     * The asset ID
     */
    @SerializedName("assetId")
    public String assetId = null;

    /**
     * The authentication token
     */
    @SerializedName("authenticationToken")
    public String authenticationToken = null;

    /**
     * Because customData is a nested CustomData object, its own equals and hashCode decide how
     * this field compares; a null value compares equal only to another null.
     */
    @SerializedName("customData")
    public CustomData customData = null;

    /**
     * The base URL of the DRMtoday backend
     */
    @SerializedName("drmTodayBaseUrl")
    public String drmTodayBaseUrl = null;

    /**
     * The FairPlay certificate URL
     */
    @SerializedName("fairplayCertUrl")
    public String fairplayCertUrl = null;

    /**
     * The FairPlay license server URL
     */
    @SerializedName("fairplayLicenseServerUrl")
    public String fairplayLicenseServerUrl = null;

    /**
     * The incoming JSON must use this exact key for Gson to fill the field; any other spelling
     * leaves it null.
     */
    @SerializedName("manfifests")
    public Manfifests manfifests = null;

    /**
     * The PlayReady license server URL
     */
    @SerializedName("playReadyLicenseServerUrl")
    public String playReadyLicenseServerUrl = null;

    /**
     * The variant ID
     */
    @SerializedName("variantId")
    public String variantId = null;

    /**
     * The Widevine license server URL
     */
    @SerializedName("widevineLicenseServerUrl")
    public String widevineLicenseServerUrl = null;

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final DRMCredentials drmCredentials = (DRMCredentials) o;
        // All ten fields must match; a difference inside the nested customData or manfifests
        // objects is detected through their own equals methods.
        return Objects.equals(this.assetId, drmCredentials.assetId)
               && Objects.equals(this.authenticationToken, drmCredentials.authenticationToken)
               && Objects.equals(this.customData, drmCredentials.customData)
               && Objects.equals(this.drmTodayBaseUrl, drmCredentials.drmTodayBaseUrl)
               && Objects.equals(this.fairplayCertUrl, drmCredentials.fairplayCertUrl)
               && Objects.equals(this.fairplayLicenseServerUrl, drmCredentials.fairplayLicenseServerUrl)
               && Objects.equals(this.manfifests, drmCredentials.manfifests)
               && Objects.equals(this.playReadyLicenseServerUrl, drmCredentials.playReadyLicenseServerUrl)
               && Objects.equals(this.variantId, drmCredentials.variantId)
               && Objects.equals(this.widevineLicenseServerUrl, drmCredentials.widevineLicenseServerUrl);
    }

    @Override
    public int hashCode() {
        // The hash takes the fields in the same order they are compared, and nested objects
        // contribute their own hashCode, so the CustomData hash feeds into this one.
        return Objects.hash(this.assetId, this.authenticationToken, this.customData, this.drmTodayBaseUrl, this.fairplayCertUrl, this.fairplayLicenseServerUrl, this.manfifests, this.playReadyLicenseServerUrl, this.variantId, this.widevineLicenseServerUrl);
    }

    @Override
    public String toString() {

        final StringBuilder sb = new StringBuilder();
        sb.append("class DRMCredentials {\n");

        sb.append("    assetId: ").append(toIndentedString(this.assetId)).append("\n");
        sb.append("    authenticationToken: ").append(toIndentedString(this.authenticationToken)).append("\n");
        // Nested objects print their multi-line toString, which toIndentedString shifts right by
        // four spaces; CustomData, for instance, appears as class CustomData { with its fields
        // indented eight spaces and its closing brace four.
        sb.append("    customData: ").append(toIndentedString(this.customData)).append("\n");
        sb.append("    drmTodayBaseUrl: ").append(toIndentedString(this.drmTodayBaseUrl)).append("\n");
        sb.append("    fairplayCertUrl: ").append(toIndentedString(this.fairplayCertUrl)).append("\n");
        sb.append("    fairplayLicenseServerUrl: ").append(toIndentedString(this.fairplayLicenseServerUrl)).append("\n");
        sb.append("    manfifests: ").append(toIndentedString(this.manfifests)).append("\n");
        sb.append("    playReadyLicenseServerUrl: ").append(toIndentedString(this.playReadyLicenseServerUrl)).append("\n");
        sb.append("    variantId: ").append(toIndentedString(this.variantId)).append("\n");
        sb.append("    widevineLicenseServerUrl: ").append(toIndentedString(this.widevineLicenseServerUrl)).append("\n");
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

}
