/*
 * Decorates another HttpRequestProperties factory so that each created source runs its request
 * through a list of RequestModifier plugins before opening. Property setters and getters forward
 * to the delegate. At creation, the delegate's request properties become the starting header map.
 * On open the modifiers run in list order, each receiving the previous result, and the final URI
 * replaces the one in the DataSpec; reading, closing and listeners pass straight through.
 */
package com.branovex.android.datasource;

import android.net.Uri;
import android.util.Log;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModifierDataSourceFactory implements HttpRequestProperties{
    private final HttpRequestProperties delegate;
    /**
     * Copied unchanged into each RequestSpec given to the modifiers.
     */
    private final int type;
    private final List<RequestModifier> requestModifiers;

    public ModifierDataSourceFactory(HttpRequestProperties delegate, int type, List<RequestModifier> requestModifiers) {
        this.delegate = delegate;
        this.type = type;
        this.requestModifiers = requestModifiers;
    }

    @Override
    public DataSource createDataSource() {
        // With no modifiers, the delegate's own source is returned unwrapped.
        if (requestModifiers == null || requestModifiers.size() == 0) {
            // No request modifiers in place, we can just use the delegate
            Log.w("ModifierFactory", "No active player controller found, delegating without modifications");
            return delegate.createDataSource();
        }

        // getRequestProperties is read once here and held by the source, so properties set later
        // do not reach it.
        return new ModifyingDataSource(delegate.createDataSource(), type, requestModifiers, getRequestProperties());
    }

    @Override
    public void setRequestProperty(String name, String value) {
        delegate.setRequestProperty(name, value);
    }

    @Override
    public void setDefaultRequestProperty(String name, String value) {
        delegate.setDefaultRequestProperty(name, value);
    }

    @Override
    public Map<String, String> getRequestProperties() {
        return delegate.getRequestProperties();
    }

    @Override
    public Map<String, String> getDefaultRequestProperties() {
        return delegate.getDefaultRequestProperties();
    }

    static class ModifyingDataSource implements DataSource {
        private final DataSource delegateSource;
        private final int type;
        private final List<RequestModifier> requestModifiers ;
        private final Map<String, String> defaultHeaders;

        ModifyingDataSource(DataSource delegateSource, int type, List<RequestModifier> requestModifiers, Map<String, String> defaultHeaders) {
            this.delegateSource = delegateSource;
            this.type = type;
            this.requestModifiers = requestModifiers;
            this.defaultHeaders = defaultHeaders;
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            // Same check as in the factory, applied again because the list is read when the source
            // opens.
            if (requestModifiers == null || requestModifiers.size() == 0) {
                // No request modifiers in place, we can just use the delegate
                Log.w("ModifierFactory", "No active player controller found, delegating without modification");
                return delegateSource.open(dataSpec);
            }

            // A null header map starts the chain with an empty one; RequestSpec copies what it
            // receives, so the held map is not changed by modifiers.
            RequestSpec requestSpec = new RequestSpec(type, dataSpec.uri, defaultHeaders == null ? new HashMap<String, String>() : defaultHeaders);
            // Example: with modifiers A then B, if A returns a spec with a new URI and B returns
            // null, A's spec is used.
            for (RequestModifier modifier : requestModifiers) {
                Log.d("ModifierFactory", "Applying request modifier plugin " + modifier);
                RequestSpec modifierSpec = modifier.modifyRequest(requestSpec);
                if (modifierSpec == null) {
                    Log.w("ModifierFactory", "Request modifier " + modifier.toString() + " returned null. Using previous request");
                } else {
                    requestSpec = modifierSpec;
                }
            }

            // Headers are applied only when the delegate is an HttpDataSource; other sources only get the new
            // URI.
            if (delegateSource instanceof HttpDataSource) {
                HttpDataSource ds = (HttpDataSource) delegateSource;
                if (requestSpec.headers != null) {
                    // Existing properties on the HTTP source are cleared first, so the final
                    // spec's headers become its complete set rather than additions.
                    ds.clearAllRequestProperties();
                    for (Map.Entry<String, String> entry : requestSpec.headers.entrySet()) {
                        ds.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }
            }

            // Only the URI changes; body, positions, length, key and flags are carried over from
            // the caller's DataSpec.
            DataSpec newDataSpec = new DataSpec(requestSpec.getUri(), dataSpec.httpBody, dataSpec.absoluteStreamPosition, dataSpec.position, dataSpec.length, dataSpec.key, dataSpec.flags);
            return delegateSource.open(newDataSpec);
        }

        @Override
        public void addTransferListener(TransferListener transferListener) {
            delegateSource.addTransferListener(transferListener);
        }

        @Override
        public int read(byte[] bytes, int offset, int readLength) throws IOException {
            return delegateSource.read(bytes, offset, readLength);
        }

        @Override
        public Uri getUri() {
            return delegateSource.getUri();
        }

        @Override
        public void close() throws IOException {
            delegateSource.close();
        }
    }
}
