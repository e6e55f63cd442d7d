package com.branovex.android.datasource;

import com.google.android.exoplayer2.j.n;
import com.google.android.exoplayer2.j.r;

import java.util.Map;

public class DefaultHttpSourceFactory implements HttpSourceFactory {
    @Override
    public n createDataSource(String userAgent, Map<String, String> requestProperties, r listener) {
        // Request properties become query parameters on every request and on every redirect.
        n d = new RedirectingHttpDataSource(userAgent, requestProperties, listener);
        return d;
    }
}
