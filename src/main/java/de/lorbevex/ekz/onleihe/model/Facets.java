package de.lorbevex.ekz.onleihe.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * the facet groups of a search, with the link that submits a selection.
 */
public class Facets {

    @SerializedName("count")
    public Integer count = null;

    @SerializedName("facets")
    public List<FacetGroup> facets = null;

    @SerializedName("submit")
    public ForwardLink submit = null;
}
