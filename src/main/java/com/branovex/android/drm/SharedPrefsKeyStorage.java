/*
 * Keeps key IDs in a private SharedPreferences file, named "branovex.offline.keys" unless another
 * name is given. Each key ID is stored as an unwrapped Base64 string under its id.
 */
package com.branovex.android.drm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

public class SharedPrefsKeyStorage implements KeyStorage {

    protected final android.content.SharedPreferences preferences;

    public SharedPrefsKeyStorage(Context applicationContext) {
        this(applicationContext, "branovex.offline.keys");
    }

    public SharedPrefsKeyStorage(Context applicationContext, String prefsName) {
        this(applicationContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE));
    }

    public SharedPrefsKeyStorage(SharedPreferences sharedPreferences) {
        preferences = sharedPreferences;
    }

    @Override
    public void save(String mediaId, byte[] keyId) {
        // apply() writes in the background, and saving under an existing id replaces the earlier
        // key ID.
        preferences.edit().putString(mediaId, Base64.encodeToString(keyId, Base64.NO_WRAP)).apply();
    }

    @Override
    public byte[] load(String mediaId) {
        // An id that was never saved gives null.
        String base64KeyId = preferences.getString(mediaId, null);
        if(base64KeyId != null) {
            return Base64.decode(base64KeyId, Base64.NO_WRAP);
        }
        return null;
    }

}
