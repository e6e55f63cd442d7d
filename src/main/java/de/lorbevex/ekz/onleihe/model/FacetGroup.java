package de.lorbevex.ekz.onleihe.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * a group of facet entries, shown as a switch, a selection or a category tree.
 */
public class FacetGroup {

    public enum TypeEnum {
        SWITCH,
        SELECT,
        MULTI,
        CATEGORY
    }

    @SerializedName("key")
    public String key = null;

    @SerializedName("title")
    public String title = null;

    @SerializedName("type")
    public TypeEnum type = null;

    @SerializedName("breadcrumbs")
    public List<FacetEntry> breadcrumbs = null;

    @SerializedName("entries")
    public List<FacetEntry> entries = null;
}
