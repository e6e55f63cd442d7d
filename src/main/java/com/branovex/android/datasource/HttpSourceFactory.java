package com.branovex.android.datasource;

import com.google.android.exoplayer2.j.n;
import com.google.android.exoplayer2.j.r;

import java.util.Map;

public interface HttpSourceFactory {
    /**
     * Each call should return a new source; per-request properties are set on it afterwards.
     */
    n createDataSource(String userAgent, Map<String, String> requestProperties, r listener);
}
