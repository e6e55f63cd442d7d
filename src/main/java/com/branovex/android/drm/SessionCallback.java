/*
 * Extends the ExoPlayer DRM session manager with a close method and a hook that receives two
 * DrmInitData values once sessions are opened.
 */
package com.branovex.android.drm;

public interface SessionCallback<T extends com.google.android.exoplayer2.drm.ExoMediaCrypto> extends com.google.android.exoplayer2.drm.DrmSessionManager {
    void onSessionsOpened(com.google.android.exoplayer2.drm.DrmInitData decryptResourceSession, com.google.android.exoplayer2.drm.DrmInitData authResourceSession) throws Exception;

    void close();
}
