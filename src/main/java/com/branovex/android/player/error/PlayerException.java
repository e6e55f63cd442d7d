/*
 * Base checked exception for player errors, carrying a severity, a numeric type and an optional
 * detail message. severityName and typeName turn the numbers into labels, toString joins them with
 * the messages into one tagged line, and logError writes that line to the Android log at a level
 * chosen by severity. When no detail message was given, getDetailMessage derives one from the
 * cause chain.
 */
package com.branovex.android.player.error;

import android.util.Log;

/**
 * Player Exception.
 */
public class PlayerException extends Exception {

    /**
     * Unknown error
     */
    public static final int TYPE_UNKNOWN = 0;


    /**
     * Type codes are plain ints compared by value. 24 is not assigned, so typeName reports it as
     * UNKNOWN.
     */
    public static final int TYPE_AUDIO_TRACK_INIT = 1;
    public static final int TYPE_AUDIO_DECODER_INIT = 2;
    public static final int TYPE_AUDIO_WRITE = 3;
    public static final int TYPE_AUDIO_DECRYPTION = 4;

    public static final int TYPE_VIDEO_DECODER_INIT = 5;
    public static final int TYPE_VIDEO_DECRYPTION = 6;

    public static final int TYPE_MANIFEST_LOADING_FAILED = 7;

    public static final int TYPE_INIT_ERROR = 8;

    public static final int TYPE_NO_RENDERER = 9;

    public static final int TYPE_NO_PLAYABLE_CONTENT = 10;

    public static final int TYPE_PLAYER_ERROR = 11;

    public static final int TYPE_API_MISPATCH = 12;

    public static final int TYPE_UNSUPPORTED_DRM = 13;

    public static final int TYPE_NOT_INITIALIZED = 14;

    public static final int TYPE_DRMTODAY_ERROR = 15;

    public static final int TYPE_DOWNLOAD_ERROR = 16;

    public static final int TYPE_DISPLAY_ERROR = 17;

    public static final int TYPE_KEY_EXPIRED = 18;

    /**
     * There has been an error with downloading the DRM license (server didn't response or some other
     * HTTP related issue
     */
    public static final int TYPE_DRM_KEY_DOWNLOAD_ERROR = 19;

    /**
     * Connectivity loss
     */
    public static final int TYPE_CONNECTIVITY_LOST = 20;
    /**
     * Connectivity gained (after loss)
     */
    public static final int TYPE_CONNECTIVITY_GAINED = 21;

    /**
     * The player has fallen behind the live window
     */
    public static final int TYPE_BEHIND_LIVE_WINDOW = 22;

    /**
     * The license is invalid
     */
    public static final int TYPE_INVALID_LICENSE = 23;

    // DRM_ERROR
    public static final int TYPE_DRM_ERROR = 25;


    /**
     * These three codes are the ones FilterException.create chooses from for video, audio and text
     * tracks.
     */
    public static final int TYPE_AUDIO_UNSUPPORTED = 26;

    public static final int TYPE_VIDEO_UNSUPPORTED = 27;

    public static final int TYPE_TEXT_UNSUPPORTED = 28;

    /**
     * @hide
     */
    public static final int SEVERITY_INFO = 0;
    /**
     * @hide
     */
    public static final int SEVERITY_WARNING = 1;
    /**
     * @hide
     */
    public static final int SEVERITY_ERROR = 2;

    private final int severity;
    private final int type;
    /**
     * Null means getDetailMessage derives the detail from the cause chain.
     */
    private final String detailMessage;

    public PlayerException(int severity, int type, String message) {
        this(severity, type, message, null, null);
    }

    public PlayerException(int severity, int type, String message, Throwable cause) {
        this(severity, type, message, cause, null);
    }

    /**
     * All other constructors delegate here, passing null for whatever they lack.
     */
    public PlayerException(int severity, int type, String message, Throwable cause, String detailMessage) {
        super(message, cause);
        this.severity = severity;
        this.type = type;
        this.detailMessage = detailMessage;
    }

    /**
     * The severity of this exception, can be one of:
     * <ul>
     * <li>{@link #SEVERITY_INFO}</li>
     * <li>{@link #SEVERITY_WARNING}</li>
     * <li>{@link #SEVERITY_ERROR}</li>
     * </ul>
     *
     * @return the severity of this exception.
     */
    public int getSeverity() {
        return severity;
    }

    /**
     * The type identifier of the exception.
     *
     * @return the type identifier of the exception.
     */
    public int getType() {
        return type;
    }

    /**
     * Returns an additional detail message for this exception.
     *
     * @return the detail message.
     */
    public String getDetailMessage() {
        // An explicit detail message always wins over the cause chain.
        if (detailMessage != null) {
            return detailMessage;
        }
        // Otherwise we just use a fallback strategy to get a reasonable message for higher levels
        Throwable cause = this;
        // Walks the chain and checks only the last link, the one with no cause. Example: this ->
        // IOException("timeout") -> no cause returns "timeout". With no cause at all, the last
        // link is this exception itself.
        while (cause != null) {
            if (cause.getCause() == null) {
                final String causeMessage = cause.getMessage();
                if (causeMessage != null) {
                    return causeMessage;
                }
            }
            cause = cause.getCause();
        }
        // Reached when the deepest throwable has a null message, so the result is this exception's
        // own message, which may also be null.
        return getMessage();
    }

    @Override
    public String toString() {
        final String message = getMessage();
        String detailMessage = getDetailMessage();
        // The detail is dropped when it equals the message, so the same text is not printed twice.
        if (message != null && detailMessage != null && message.equals(detailMessage)) {
            detailMessage = null;
        }
        // Example: SEVERITY_ERROR, TYPE_MANIFEST_LOADING_FAILED, message "Load failed", detail
        // "timeout" gives "[ERROR] [MANIFEST_LOADING_FAILED] Load failed: timeout". With a null
        // message, the ": " separator is left out.
        return "[" + severityName(severity) + "] [" + typeName(type) + "] " +
                (message != null ? message : "") + (detailMessage != null ? ((message != null ? ": " : "")
                + detailMessage) : "");
    }

    /**
     * Errors and unknown severities are logged with the cause's stack trace; warnings and info log
     * only the string.
     */
    public void logError() {
        switch (severity) {
            case SEVERITY_ERROR:
                Log.e("ExamplePlayerException", toString(), getCause());
                break;
            case SEVERITY_WARNING:
                Log.w("ExamplePlayerException", toString());
                break;
            case SEVERITY_INFO:
                Log.i("ExamplePlayerException", toString());
                break;
            default:
                Log.e("ExamplePlayerException", toString(), getCause());
        }
    }

    /**
     * Any value outside the three severity constants prints as UNKNOWN.
     */
    private static String severityName(int severity) {
        String result;
        switch (severity) {

            case SEVERITY_INFO:
                result = "INFO";
                break;
            case SEVERITY_WARNING:
                result = "WARNING";
                break;
            case SEVERITY_ERROR:
                result = "ERROR";
                break;
            default:
                result = "UNKNOWN";
                break;
        }
        return result;
    }

    /**
     * Names are returned as written, including the TYPE_ prefix on four of them.
     */
    public static String typeName(int type) {
        String result;
        switch (type) {
            case TYPE_AUDIO_TRACK_INIT:
                result = "AUDIO_TRACK_INIT";
                break;
            case TYPE_AUDIO_DECODER_INIT:
                result = "AUDIO_DECODER_INIT";
                break;
            case TYPE_AUDIO_WRITE:
                result = "AUDIO_WRITE";
                break;
            case TYPE_AUDIO_DECRYPTION:
                result = "AUDIO_DECRYPTION";
                break;

            case TYPE_VIDEO_DECODER_INIT:
                result = "VIDEO_DECODER_INIT";
                break;
            case TYPE_VIDEO_DECRYPTION:
                result = "VIDEO_DECRYPTION";
                break;

            case TYPE_MANIFEST_LOADING_FAILED:
                result = "MANIFEST_LOADING_FAILED";
                break;

            case TYPE_INIT_ERROR:
                result = "INIT_ERROR";
                break;

            case TYPE_NO_RENDERER:
                result = "NO_RENDERER";
                break;

            case TYPE_NO_PLAYABLE_CONTENT:
                result = "NO_PLAYABLE_CONTENT";
                break;

            case TYPE_PLAYER_ERROR:
                result = "PLAYER_ERROR";
                break;

            case TYPE_DISPLAY_ERROR:
                result = "DISPLAY_ERROR";
                break;

            case TYPE_DOWNLOAD_ERROR:
                result = "DOWNLOAD_ERROR";
                break;

            case TYPE_DRMTODAY_ERROR:
                result = "DRMTODAY_ERROR";
                break;

            case TYPE_API_MISPATCH:
                result = "API_MISPATCH";
                break;

            case TYPE_UNSUPPORTED_DRM:
                result = "UNSUPPORTED_DRM";
                break;

            case TYPE_NOT_INITIALIZED:
                result = "NOT_INITIALIZED";
                break;

            case TYPE_KEY_EXPIRED:
                result = "KEY_EXPIRED";
                break;

            case TYPE_DRM_KEY_DOWNLOAD_ERROR:
                result = "TYPE_DRM_KEY_DOWNLOAD_ERROR";
                break;

            case TYPE_CONNECTIVITY_LOST:
                result = "CONNECTIVITY_LOST";
                break;

            case TYPE_CONNECTIVITY_GAINED:
                result = "CONNECTIVITY_GAINED";
                break;

            case TYPE_BEHIND_LIVE_WINDOW:
                result = "BEHIND_LIVE_WINDOW";
                break;
            case TYPE_INVALID_LICENSE:
                result = "INVALID_LICENSE";
                break;
            case TYPE_DRM_ERROR:
                result = "DRM_ERROR";
                break;
            case TYPE_AUDIO_UNSUPPORTED:
                result = "TYPE_AUDIO_UNSUPPORTED";
                break;
            case TYPE_VIDEO_UNSUPPORTED:
                result = "TYPE_VIDEO_UNSUPPORTED";
                break;
            case TYPE_TEXT_UNSUPPORTED:
                result = "TYPE_TEXT_UNSUPPORTED";
                break;
            // Also reached by any int without a constant, such as 24.
            case TYPE_UNKNOWN:
            default:
                result = "UNKNOWN";
                break;
        }
        return result;
    }
}
