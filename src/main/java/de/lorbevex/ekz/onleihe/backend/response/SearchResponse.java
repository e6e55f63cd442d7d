/*
 * Gson maps one page of search results into public fields. Every field is an object type, so each
 * one is null when the reply lacks its key.
 */
package de.lorbevex.ekz.onleihe.backend.response;

import com.google.gson.annotations.SerializedName;

import de.lorbevex.ekz.onleihe.model.Facets;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;
import de.lorbevex.ekz.onleihe.model.SearchFilter;
import de.lorbevex.ekz.onleihe.model.SearchSort;
import de.lorbevex.ekz.onleihe.model.SearchTab;

import java.util.List;

/**
 * one page of search results with its tabs, sort orders, filters and facets.
 */
public class SearchResponse {
    @SerializedName("title")
    public String title;
    /**
     * count and total are Integer, so a missing value stays null rather than 0, and unboxing it
     * throws.
     */
    @SerializedName("count")
    public Integer count;
    @SerializedName("total")
    public Integer total;
    @SerializedName("results")
    public List<MobileSearchEntry> results;
    @SerializedName("tabs")
    public List<SearchTab> tabs;
    @SerializedName("sortInfo")
    public List<SearchSort> sortInfo;
    @SerializedName("filters")
    public List<SearchFilter> filters;
    @SerializedName("facets")
    public Facets facets;
}
