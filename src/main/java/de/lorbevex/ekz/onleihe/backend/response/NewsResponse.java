package de.lorbevex.ekz.onleihe.backend.response;

import com.google.gson.annotations.SerializedName;

/**
 * global and library news as HTML, each with the hash of its text.
 */
public class NewsResponse {
    @SerializedName("hashGlobal")
    public String hashGlobal;
    @SerializedName("htmlGlobalBody")
    public String htmlGlobalBody;
    @SerializedName("hashLocal")
    public String hashLocal;
    @SerializedName("htmlLocalBody")
    public String htmlLocalBody;
}
