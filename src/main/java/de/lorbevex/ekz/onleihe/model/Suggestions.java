package de.lorbevex.ekz.onleihe.model;

import com.google.gson.annotations.SerializedName;

/**
 * one search suggestion and the link it opens.
 */
public class Suggestions {

    @SerializedName("title")
    public String title = null;

    @SerializedName("url")
    public ForwardLink url = null;
}
