/*
 * Creates connectivity-aware data sources whose network part comes from
 * PlayerSDK.adRequestFactory, configured with a cached user agent, a snapshot of the default
 * properties and, applied one by one, the per-request properties. Both property sets live in
 * lazily created maps edited through the setters, where a null value removes a key. Changes affect
 * only sources created afterwards. The transfer listener and player controller given at
 * construction are passed to every source.
 */
package com.branovex.android.datasource;

import android.content.Context;
import android.support.v4.util.SimpleArrayMap;

import com.branovex.android.PlayerSDK;
import com.branovex.android.player.OfflineKeyStore;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CustomDataSourceFactory implements HttpRequestProperties{

    private String userAgent;

    private final Context context;
    private SimpleArrayMap<String, String> defaultProperties;
    private final TransferListener listener;
    private SimpleArrayMap<String, String> requestProperties;
    private final OfflineKeyStore playerController;

    /**
     * No listener and no controller, so the created sources never look for local copies or wait
     * for connectivity.
     */
    public CustomDataSourceFactory(Context context) {
        this(context, null, null);
    }

    public CustomDataSourceFactory(Context context, TransferListener listener, OfflineKeyStore offlineKeyStore) {
        this.context = context;
        this.listener = listener;
        this.playerController = offlineKeyStore;
    }

    @Override
    public DataSource createDataSource() {
        // Default properties reach the factory as a fresh map copy; what the created source does
        // with them depends on that factory.
        HttpDataSource n = PlayerSDK.adRequestFactory.createDataSource(getUserAgent(), getDefaultRequestProperties(), listener);

        if (requestProperties != null) {
            // Per-request properties are applied after creation, one call per entry, in the map's
            // index order.
            for (int i = 0; i < this.requestProperties.size(); i++) {
                n.setRequestProperty(this.requestProperties.keyAt(i), this.requestProperties.valueAt(i));
            }
        }
        // The network source is wrapped so that open and read failures can wait for connectivity.
        return new ConnectivityAwareDataSource(context, listener, n, playerController);
    }

    @Override
    public void setRequestProperty(String name, String value) {
        if (name == null) {
            return;
        }
        if (value == null) {
            // Removing a key that was never set, or from a map never created, does nothing.
            int index = requestProperties != null ? requestProperties.indexOfKey(name) : -1;
            if (index >= 0) {
                requestProperties.removeAt(index);
            }
            return;
        }
        // Until the first non-null value, getRequestProperties returns an immutable empty map.
        if (requestProperties == null) {
            requestProperties = new SimpleArrayMap<>();
        }
        requestProperties.put(name, value);

    }

    public void clearRequestProperties() {
        if (requestProperties != null) {
            requestProperties.clear();
        }
    }

    @Override
    public void setDefaultRequestProperty(String name, String value) {
        if (name == null) {
            return;
        }
        if (value == null) {
            int index = defaultProperties != null ? defaultProperties.indexOfKey(name) : -1;
            if (index >= 0) {
                defaultProperties.removeAt(index);
            }
            return;
        }
        if (defaultProperties == null) {
            defaultProperties = new SimpleArrayMap<>();
        }
        defaultProperties.put(name, value);

    }

    public void clearDefaultRequestProperties() {
        if (defaultProperties != null) {
            defaultProperties.clear();
        }
    }

    @Override
    public Map<String, String> getRequestProperties() {
        if (requestProperties == null) {
            return Collections.emptyMap();
        }
        // A new HashMap is built on each call, so callers can change it without touching the
        // factory's maps.
        Map<String,String> res = new HashMap<String, String>();
        for (int i=0; i< requestProperties.size(); i++) {
            res.put(requestProperties.keyAt(i), requestProperties.valueAt(i));
        }
        return res;
    }

    @Override
    public Map<String, String> getDefaultRequestProperties() {
        if (defaultProperties == null) {
            return Collections.emptyMap();
        }
        Map<String,String> res = new HashMap<String, String>();
        for (int i=0; i< defaultProperties.size(); i++) {
            res.put(defaultProperties.keyAt(i), defaultProperties.valueAt(i));
        }
        return res;
    }

    protected String getUserAgent() {
        // Built once from SdkInfo and reused for every later source.
        if (userAgent == null) {
            SdkInfo sdkInfo = new SdkInfo();
            userAgent = sdkInfo.toString();
        }
        return userAgent;
    }

}
