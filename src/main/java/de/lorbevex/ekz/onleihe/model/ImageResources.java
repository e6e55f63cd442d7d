/*
 * List of one image's sizes.
 */
package de.lorbevex.ekz.onleihe.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * one image in several sizes.
 */
public class ImageResources {

    /**
     * Starts empty, so a reply without the key leaves an empty list rather than null.
     */
    @SerializedName("images")
    public List<ImageResource> images = new ArrayList<>();
}
