/*
 * Callback interface with a single session event notification that takes no arguments.
 */
package com.branovex.android.drm;

public interface SessionListener {
    void onSessionEvent();
}
