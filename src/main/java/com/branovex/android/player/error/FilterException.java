/*
 * A warning-severity PlayerException that records which filter rejected a track. create maps a
 * track-type number to the matching unsupported-type code.
 */
package com.branovex.android.player.error;

public class FilterException extends PlayerException {

    public final int filterId;

    private FilterException(int filterId, int type, String message) {
        // The detail message is always "FilterException", so getDetailMessage returns that string
        // rather than searching the cause chain.
        super(SEVERITY_WARNING, type, message, null, "FilterException");
        this.filterId = filterId;
    }

    public static FilterException create(int mediaTrackTypeInt, int filterId, String message) {
        // Any track type other than 0, 1 or 2 keeps TYPE_UNKNOWN.
        int errorCode = TYPE_UNKNOWN;
        // Track types: 0 video, 1 audio, 2 text
        switch (mediaTrackTypeInt) {
            case 0:
                errorCode = TYPE_VIDEO_UNSUPPORTED;
                break;
            case 1:
                errorCode = TYPE_AUDIO_UNSUPPORTED;
                break;
            case 2:
                errorCode = TYPE_TEXT_UNSUPPORTED;
                break;
        }
        return new FilterException(filterId, errorCode, message);
    }
}
