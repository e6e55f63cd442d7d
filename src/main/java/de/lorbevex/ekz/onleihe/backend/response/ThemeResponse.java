package de.lorbevex.ekz.onleihe.backend.response;

import com.google.gson.annotations.SerializedName;

import de.lorbevex.ekz.onleihe.model.ImageResources;

import java.util.Map;

/**
 * a library's theme: name, homepage, logo and colours by name (e.g. "#1a6fb0").
 */
public class ThemeResponse {
    @SerializedName("clientName")
    public String clientName;
    @SerializedName("clientHomepageURL")
    public String clientHomepageURL;
    @SerializedName("logo")
    public ImageResources logo;
    @SerializedName("colors")
    public Map<String, String> colors;
}
