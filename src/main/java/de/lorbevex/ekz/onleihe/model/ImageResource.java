/*
 * Gson target for one image URL with its size; width and height are boxed and stay null when
 * absent.
 */
package de.lorbevex.ekz.onleihe.model;

import com.google.gson.annotations.SerializedName;

/**
 * an image in one size.
 */
public class ImageResource {

    @SerializedName("url")
    public String url = null;

    @SerializedName("width")
    public Integer width = null;

    @SerializedName("height")
    public Integer height = null;
}
