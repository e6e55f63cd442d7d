/*
 * Wraps the app's default SharedPreferences with string, JSON and list helpers plus per-key change
 * listeners. Objects are written as JSON strings, either by the Jsonable or by the shared Gson
 * from Serialization, and read back with the same Gson. registerListener wraps a callback in a
 * KeyListener that filters by key, and it returns that wrapper as the token to hand to
 * unregisterListener.
 */
package de.lorbevex.ekz.onleihe.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import de.lorbevex.ekz.onleihe.backend.Serialization;
import de.lorbevex.ekz.onleihe.model.local.Jsonable;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class PreferenceStore {

    private static final Gson GSON = Serialization.getGson();

    public static PreferenceStore create(Context ctx) {
        return new PreferenceStore(ctx);
    }

    private final SharedPreferences preferences;
    /**
     * Keeps strong references to the registered listeners, because SharedPreferences holds its
     * change listeners only weakly and would otherwise let them be collected.
     */
    private List<KeyListener> listeners = new ArrayList<>();

    private PreferenceStore(Context ctx) {
        preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(key, value);
        // apply writes to disk asynchronously, but later reads in this process already see the
        // value.
        edit.apply();
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void putJsonable(String key, Jsonable jsonable) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(key, jsonable.toJson());
        edit.apply();

    }

    /**
     * An absent key gives null without parsing. A present key is parsed with Gson, so a stored
     * value that isn't JSON for the class makes fromJson throw.
     */
    public <T> T getObject(String key, Class<T> clazz) {
        if (preferences.contains(key)) {
            String json = preferences.getString(key, "");
            return GSON.fromJson(json, clazz);
        }
        return null;
    }

    public <T> T getObject(String key, Type t) {
        if (preferences.contains(key)) {
            String json = preferences.getString(key, "");
            return GSON.fromJson(json, t);
        }
        return null;
    }

    /**
     * With synchronous true, commit blocks the calling thread until the write is on disk;
     * otherwise apply returns at once.
     */
    @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
    public void putList(String key, List<?> list, boolean synchronous) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(key, GSON.toJson(list));
        if (synchronous) {
            edit.commit();
        } else {
            edit.apply();
        }
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    /**
     * A null key subscribes to every key. The returned Object is the only handle for
     * unregistering.
     */
    public Object registerListener(String key, PreferenceChangeCallback cb) {
        KeyListener kl = new KeyListener(key, cb);
        listeners.add(kl);
        preferences.registerOnSharedPreferenceChangeListener(kl);
        return kl;
    }

    public boolean unregisterListener(Object listener) {
        if (listener instanceof KeyListener) {
            preferences.unregisterOnSharedPreferenceChangeListener((KeyListener) listener);
            // Reports whether the token was registered through this store; any other object is
            // ignored and yields false.
            return listeners.remove(listener);
        }
        return false;
    }

    private static class KeyListener implements SharedPreferences.OnSharedPreferenceChangeListener {

        private final String mKey;
        private final PreferenceChangeCallback callback;

        KeyListener(String key, PreferenceChangeCallback callback) {
            this.mKey = key;
            this.callback = callback;
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if ((mKey == null) || mKey.equals(key)) {
                callback.onPreferenceChanged(key);
            }
        }
    }

    public interface PreferenceChangeCallback {

        void onPreferenceChanged(String key);
    }

}
