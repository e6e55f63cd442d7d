package de.lorbevex.ekz.onleihe.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * one value of a facet group with its count of hits.
 */
public class FacetEntry {

    @SerializedName("title")
    public String title = null;

    @SerializedName("value")
    public List<String> value = null;

    @SerializedName("count")
    public long count;

    @SerializedName("selected")
    public boolean selected;
}
