/*
 * Extends the library HTTP source so that every request URI carries the given map as extra query
 * parameters, and 307 or 308 responses are followed by hand. open catches a response-code failure
 * and hands it to retryRedirect, which opens the Location URL or rethrows the same exception when
 * it cannot. The loop stops when an exception repeats or after 20 attempts, and resolveRedirect
 * limits targets to http and https.
 */
package com.branovex.android.datasource;

import android.net.Uri;
import android.util.Log;

import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;
import java.util.Map;

class RedirectingHttpDataSource extends DefaultHttpDataSource {
    
    /**
     * Entries are appended as query parameters, not sent as HTTP headers; a null or empty map
     * leaves URIs unchanged.
     */
    private final Map<String, String> headers;

    public RedirectingHttpDataSource(String userAgent, Map<String, String> headers, TransferListener listener) {
        // 8 second connect and read timeouts
        super(userAgent, 8000, 8000);
        if (listener != null) {
            addTransferListener(listener);
        }
        this.headers = headers;
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSource.HttpDataSourceException {
        DataSpec finalDataSpec = dataSpec;
        if (headers != null && headers.size() > 0) {
            Uri uri = dataSpec.uri;
            Uri.Builder builder = uri.buildUpon();
            // appendQueryParameter adds to any parameters already in the URI, so a key present
            // there appears twice.
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
            finalDataSpec = new DataSpec(builder.build(), dataSpec.httpBody, dataSpec.absoluteStreamPosition,
                    dataSpec.position, dataSpec.length, dataSpec.key, dataSpec.flags);
        }
        try {
            return super.open(finalDataSpec);
        } catch (HttpDataSource.InvalidResponseCodeException ioe) {
            int attempts = 0;
            HttpDataSource.InvalidResponseCodeException temp = ioe;
            // Each pass follows one hop. Trace: a first 307 makes retryRedirect open the Location;
            // a 308 there throws a new exception, which becomes temp; a 404 on the next hop also
            // becomes temp, and the following pass rethrows that same object because 404 is not
            // followed, which ends the loop.
            while (attempts++ < 20) {
                try {
                    // temp.dataSpec is the spec of the request that failed, so each hop starts
                    // from the latest URL.
                    return retryRedirect(temp, temp.dataSpec);
                } catch (HttpDataSource.InvalidResponseCodeException e) {
                    // Identity check: retryRedirect rethrows its argument when the response cannot
                    // be followed.
                    if (temp == e) {
                        throw temp;
                    }
                    temp = e;
                }
            }
            // After 20 hops, the last redirect response is reported.
            throw temp;
        }
    }

    /**
     * Manually follows a 307 or 308 redirect
     *
     * @param currentEx the exception thrown on the previous open attempt
     * @return the new length
     * @throws HttpDataSource.HttpDataSourceException if the redirect could not be followed
     */
    private long retryRedirect(HttpDataSource.InvalidResponseCodeException currentEx, DataSpec originalSpec) throws HttpDataSource.HttpDataSourceException {
        // Every other code, including other redirect codes, goes back to the caller unchanged.
        if (currentEx.responseCode != 307
                && currentEx.responseCode != 308) {
            throw currentEx;
        }

        List<String> redirectVals = currentEx.headerFields.get("Location");
        // A missing header, or more than one Location value, is not followed.
        if (redirectVals == null || redirectVals.size() != 1) {
            throw currentEx;
        }

        URL baseURL;
        try {
            baseURL = new URL(originalSpec.uri.toString());
        } catch (MalformedURLException mue) {
            Log.e("CustomHttpDataSource", "Unable to parse URL from from data-spec uri: "
                    + originalSpec.uri);
            throw currentEx;
        }

        URL nextUrl;
        try {
            // Relative locations resolve against originalSpec's URI, which on every hop is the
            // spec of the request that returned this redirect.
            nextUrl = resolveRedirect(baseURL, redirectVals.get(0));
        } catch (IOException io) {
            // A non-http(s) or null location becomes an open failure wrapping the
            // ProtocolException; it is not an InvalidResponseCodeException, so open's loop does
            // not catch it.
            throw new HttpDataSource.HttpDataSourceException("Unable to connect to "
                    + originalSpec.uri.toString(), io, originalSpec,
                    1);
        }

        Uri uri = Uri.parse(nextUrl.toString());
        Uri.Builder uriBuilder = uri.buildUpon();
        // The query parameters are appended again to the new URL, as in open.
        if (headers != null && headers.size() > 0) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        DataSpec dataSpec = new DataSpec(uriBuilder.build(), originalSpec.httpBody, originalSpec.absoluteStreamPosition,
                originalSpec.position, originalSpec.length, originalSpec.key, originalSpec.flags);

        // A response-code failure here reaches open's loop as a new exception for the next hop.
        return super.open(dataSpec);
    }

    private static URL resolveRedirect(URL url, String location) throws IOException {
        if (location != null) {
            // Relative locations resolve by URL rules: base path /a/b.mpd with location c.mpd
            // gives /a/c.mpd, while an absolute location replaces the base.
            URL result = new URL(url, location);
            String protocol = result.getProtocol();
            if (!"https".equals(protocol) && !"http".equals(protocol)) {
                throw new ProtocolException("Unsupported protocol redirect: " + protocol);
            } else {
                return result;
            }
        } else {
            throw new ProtocolException("Null location redirect");
        }
    }
}
