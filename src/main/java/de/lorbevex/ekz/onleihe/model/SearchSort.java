package de.lorbevex.ekz.onleihe.model;

import com.google.gson.annotations.SerializedName;

/**
 * a sort order offered for search results.
 */
public class SearchSort {

    @SerializedName("title")
    public String title = null;

    @SerializedName("sortValue")
    public String sortValue = null;

    @SerializedName("active")
    public boolean active;
}
