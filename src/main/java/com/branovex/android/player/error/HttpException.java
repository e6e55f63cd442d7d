/*
 * An IOException that copies the message, cause and stack trace of another IOException. For an
 * invalid HTTP response code, it also keeps the status code and URI and builds a short message
 * from them.
 */
package com.branovex.android.player.error;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.IOException;

/**
 * Provides a HTTP error that isn't that concrete as a {@link IOException}.
 */
public class HttpException extends IOException {


    private final int errorType;
    private final String description;
    private final Uri uri;
    private final int statusCode;

    public HttpException(int errorType, IOException instrumentedCause) {
        // The wrapped exception's cause is passed on, not the exception itself, so the chain skips
        // one level; copying the stack trace keeps the original throw site.
        super(instrumentedCause.getMessage(), instrumentedCause.getCause());
        this.errorType = errorType;
        setStackTrace(instrumentedCause.getStackTrace());
        if (instrumentedCause instanceof HttpDataSource.InvalidResponseCodeException) {
            final HttpDataSource.InvalidResponseCodeException e = (HttpDataSource.InvalidResponseCodeException) instrumentedCause;
            // Example: response code 404 for a URI u gives "Response code 404 for u".
            description = "Response code " + e.responseCode + " for " + e.dataSpec.uri;
            uri = e.dataSpec.uri;
            statusCode = e.responseCode;
        } else {
            description = null;
            uri = null;
            // -1 marks that no HTTP response code was available.
            statusCode = -1;
        }
    }

    /**
     * When present, the response-code description replaces the inherited message.
     */
    public String getMessage() {
        if (description != null) {
            return description;
        }
        return super.getMessage();
    }
}
