/*
 * A search results tab that, being a ForwardLink, also carries the fragment, body and view used to
 * request its results.
 */
package de.lorbevex.ekz.onleihe.model;

import com.google.gson.annotations.SerializedName;

import de.lorbevex.ekz.onleihe.backend.request.SearchRequest;

/**
 * a tab of the search results, itself a link to its results.
 */
public class SearchTab extends ForwardLink {

    public enum IconEnum {
        MYMEDIA,
        LEND,
        WISHLIST,
        RESERVE,
        SHORT_TERM_RESERVATIONS
    }

    @SerializedName("title")
    public String title = null;

    /**
     * A primitive, so it reads false when the JSON has no active key.
     */
    @SerializedName("active")
    public boolean active;

    @SerializedName("icon")
    public IconEnum icon = null;

    @SerializedName("tabtopic")
    public SearchRequest.TopicEnum tabtopic = null;
}
