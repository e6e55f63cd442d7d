package com.branovex.android.drm;

/**
 * A DRM session callback that keeps the last error of its key requests, which the player reports
 * in place of the playback error it caused.
 */
public interface KeyStorageListener {

    Throwable getError();
}
