// Stand-in for the Readium SDK's error handler interface (org.readium.sdk.android.SdkErrorHandler),
// which no registry serves. Called members only.
package org.readium.sdkforcare.android;

public interface SdkErrorHandler {
    /** Returns true to go on after the error. */
    boolean handleSdkError(String message, boolean isSevere);
}
