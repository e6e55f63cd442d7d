package de.lorbevex.ekz.onleihe.model;

import com.google.gson.annotations.SerializedName;

/**
 * the stream manifests of a DRM protected title (the key is spelled "manfifests").
 */
public class Manfifests {

    @SerializedName("dash")
    public String dash = null;
}
