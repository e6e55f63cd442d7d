package de.lorbevex.ekz.onleihe.model.local;

import com.google.gson.Gson;

import de.lorbevex.ekz.onleihe.backend.Serialization;

/**
 * base class for all model objects that will be serialized into {@code JSON}
 * strings.
 */
public abstract class Jsonable {

    /**
     * use this {@code Gson} instance for JSON serialization/deserialization.
     */
    private static final Gson GSON = Serialization.getGson();

    public String toJson() {
        // All subclasses serialize through one shared Gson instance, so they follow the same
        // configuration.
        return GSON.toJson(this);
    }
}
