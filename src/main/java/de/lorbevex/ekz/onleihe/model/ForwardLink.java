package de.lorbevex.ekz.onleihe.model;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * A link to a backend endpoint (fragment, relative to rest/v1) with the request body to post there.
 */
public class ForwardLink {

    public enum ViewType {
        DETAILS,
        SECTION
    }

    @SerializedName("fragment")
    public String fragment = null;

    @SerializedName("body")
    public JsonObject body = null;

    @SerializedName("view")
    public String view = null;
}
