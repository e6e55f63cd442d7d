/*
 * Holds a local and a global news hash for JSON serialization.
 */
package de.lorbevex.ekz.onleihe.model.local;

import com.google.gson.annotations.Expose;

public class NewsHash extends Jsonable {

    @Expose
    public String hashLocal;
    @Expose
    public String hashGlobal;
}
