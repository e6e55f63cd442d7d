package de.lorbevex.ekz.onleihe.backend.request;

import com.google.gson.annotations.SerializedName;

/**
 * Request body that moves a book list entry to a new position.
 */
public class BookListUpdateEntryRequest {
    @SerializedName("pos")
    public Integer pos;
}
