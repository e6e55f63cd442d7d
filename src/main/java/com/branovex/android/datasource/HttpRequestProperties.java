package com.branovex.android.datasource;

import com.google.android.exoplayer2.upstream.DataSource;

import java.util.Map;

/**
 * A data source factory that also exposes settable per-request and default request properties.
 */
public interface HttpRequestProperties extends DataSource.Factory {
    public void setRequestProperty(String name, String value);
    public void setDefaultRequestProperty(String name, String value);
    public Map<String,String> getRequestProperties();
    public Map<String,String> getDefaultRequestProperties();
}
