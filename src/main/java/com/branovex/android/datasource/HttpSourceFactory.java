package com.branovex.android.datasource;

import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.util.Map;

public interface HttpSourceFactory {
    /**
     * Each call should return a new source; per-request properties are set on it afterwards.
     */
    HttpDataSource createDataSource(String userAgent, Map<String, String> requestProperties, TransferListener listener);
}
