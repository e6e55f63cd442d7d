/*
 * Stand-in for the Adobe RMSDK's com.adobe.rmsdk.android.RDMReaderClosedException: thrown by a
 * reader call when the reader was closed meanwhile (RMSDKWrapper throws it for a closed handle).
 */
package com.adobe.rmsdk.android;

public class RDMReaderClosedException extends RuntimeException {

    public RDMReaderClosedException(String message) {
        super(message);
    }
}
