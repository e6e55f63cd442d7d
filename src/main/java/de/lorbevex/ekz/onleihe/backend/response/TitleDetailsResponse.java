/*
 * Gson maps a title's detail page: its availability status, the display sections and a preview
 * URL.
 */
package de.lorbevex.ekz.onleihe.backend.response;

import com.google.gson.annotations.SerializedName;

import de.lorbevex.ekz.onleihe.model.DetailSection;

import java.util.List;

public class TitleDetailsResponse {
    /**
     * A nested object, parsed by TitleStatusResponse's own field mapping.
     */
    @SerializedName("status")
    public TitleStatusResponse status;
    @SerializedName("sections")
    public List<DetailSection> sections;
    @SerializedName("previewUrl")
    public String previewUrl;
}
