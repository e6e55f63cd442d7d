package com.branovex.android.datasource;

import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.util.Map;

public class DefaultHttpSourceFactory implements HttpSourceFactory {
    @Override
    public HttpDataSource createDataSource(String userAgent, Map<String, String> requestProperties, TransferListener listener) {
        // Request properties become query parameters on every request and on every redirect.
        return new RedirectingHttpDataSource(userAgent, requestProperties, listener);
    }
}
