/*
 * Holds the current library's identifiers, display data and color map as a JSON-serializable
 * object that can be copied.
 */
package de.lorbevex.ekz.onleihe.model.local;

import com.google.gson.annotations.Expose;

import java.util.HashMap;
import java.util.Map;

/**
 * holds information about the current library.
 */
public class CurrentLibrary extends Jsonable implements Cloneable {

    @Expose
    public String cid;
    @Expose
    public String lid;
    @Expose
    public String title;
    @Expose
    public String logoUrl;
    @Expose
    public String status;
    @Expose
    public String clientName;
    @Expose
    public String clientUrl;
    @Expose
    public Map<String, Integer> colors = new HashMap<>();

    @Override
    public CurrentLibrary clone() {
        try {
            CurrentLibrary clone = (CurrentLibrary) super.clone();
            // super.clone copies fields shallowly, so the colors map is copied here; otherwise
            // changes to the clone's colors would show up in the original.
            clone.colors = new HashMap<>(colors);
            return clone;
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
