package de.lorbevex.ekz.onleihe.backend.response;

import com.google.gson.annotations.SerializedName;

import de.lorbevex.ekz.onleihe.model.DownloadLink;

import java.util.List;

/**
 * the parts of a streamed or downloaded medium.
 */
public class MediaLinkResponse {
    @SerializedName("parts")
    private List<DownloadLink> parts;

    public List<DownloadLink> getParts() {
        return parts;
    }
}
