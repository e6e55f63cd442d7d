/*
 * Gson fills each field from the JSON key named in its SerializedName; a key that is absent leaves
 * its field null, so count and limit are Integer and can be null rather than 0.
 */
package de.lorbevex.ekz.onleihe.model;

import com.google.gson.annotations.SerializedName;

/**
 * one section of the account statistics: a count against its limit.
 */
public class StatisticsSection {

    /**
     * Gson matches the id string to a constant by name; a string that matches no constant leaves
     * id null.
     */
    public enum IdEnum {
        BOOKLIST,
        LENDS,
        RESERVATIONS
    }

    @SerializedName("id")
    public IdEnum id = null;

    @SerializedName("title")
    public String title = null;

    @SerializedName("summary")
    public String summary = null;

    @SerializedName("predicate")
    public String predicate = null;

    @SerializedName("percentageText")
    public String percentageText = null;

    @SerializedName("count")
    public Integer count = null;

    @SerializedName("limit")
    public Integer limit = null;
}
