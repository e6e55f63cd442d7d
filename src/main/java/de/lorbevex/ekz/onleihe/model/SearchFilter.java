/*
 * Gson model of one search filter: a source field, the values to match and a display title.
 */
package de.lorbevex.ekz.onleihe.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * a filter applied to a search: field, values and its title.
 */
public class SearchFilter {

    @SerializedName("srcField")
    public String srcField = null;

    @SerializedName("srcValue")
    public List<String> srcValue = null;

    @SerializedName("title")
    public String title = null;

    /**
     * Leaves every field null; Gson then sets those that are present in the JSON.
     */
    public SearchFilter() {}

    public SearchFilter(String srcField, List<String> srcValue, String title) {
        this.srcField = srcField;
        this.srcValue = srcValue;
        this.title = title;
    }
}
