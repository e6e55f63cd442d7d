// Stand-in for the Readium LCP library's storage provider (the app-side key/value store the
// library keeps user keys and status in), which no registry serves. Backed by SharedPreferences.
package org.readium.sdkforcare.lcp;

import android.content.Context;
import android.content.SharedPreferences;

public class StorageProvider {

    private final SharedPreferences mPreferences;

    public StorageProvider(Context context) {
        mPreferences = context.getSharedPreferences("lcp_storage", Context.MODE_PRIVATE);
    }

    public void setValue(String key, String value) {
        mPreferences.edit().putString(key, value).commit();
    }

    public String getValue(String key) {
        return mPreferences.getString(key, null);
    }

    public void removeValue(String key) {
        mPreferences.edit().remove(key).commit();
    }
}
