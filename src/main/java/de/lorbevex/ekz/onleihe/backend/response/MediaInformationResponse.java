/*
 * Gson fills the private field from the reply's drm object, and the getter exposes it read-only.
 */
package de.lorbevex.ekz.onleihe.backend.response;

import com.google.gson.annotations.SerializedName;

import de.lorbevex.ekz.onleihe.model.DRMCredentials;

/**
 * the DRM credentials for one medium part.
 */
public class MediaInformationResponse {
    /**
     * Stays null when the reply has no drm key.
     */
    @SerializedName("drm")
    private DRMCredentials drmInformationResponse;

    public DRMCredentials getDrmInformationResponse() {
        return drmInformationResponse;
    }
}
