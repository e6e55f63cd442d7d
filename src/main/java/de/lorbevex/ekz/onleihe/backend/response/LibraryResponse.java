/*
 * Gson maps the reply's libs array into a list of Library objects, null if the key is absent.
 */
package de.lorbevex.ekz.onleihe.backend.response;

import com.google.gson.annotations.SerializedName;

import de.lorbevex.ekz.onleihe.model.Library;

import java.util.List;

public class LibraryResponse {
    @SerializedName("libs")
    public List<Library> libs;
}
