/*
 * Gson maps only the title of a lending reply; other JSON fields are ignored.
 */
package de.lorbevex.ekz.onleihe.backend.response;

import com.google.gson.annotations.SerializedName;

public class LendingResponse {
    @SerializedName("title")
    public String title;
}
