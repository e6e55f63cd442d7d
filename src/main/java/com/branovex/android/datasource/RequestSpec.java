/*
 * Holds the request type, URI and header map passed through the RequestModifier chain. The headers
 * are a private mutable copy, and the URI has no setter, so changing the URI means returning a new
 * RequestSpec.
 */
package com.branovex.android.datasource;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class RequestSpec {
    public final int type;
    public final Map<String, String> headers;
    private Uri uri;

    public RequestSpec(int type, Uri uri, Map<String, String> headers) {
        this.type = type;
        if (uri == null) {
            throw new NullPointerException("Null Uri not permitted");
        }
        if (headers == null) {
            headers = new HashMap<String,String>();
        }
        this.headers = new HashMap<>(headers);
        this.uri = uri;
    }


    /**
     * Gets the value of the {@code uri} property.
     */
    public Uri getUri() {
        return uri;
    }
}
