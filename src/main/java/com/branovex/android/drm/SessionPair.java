/*
 * Holds two DrmInitData references in final fields named first and second; the constructor does
 * not check them for null.
 */
package com.branovex.android.drm;

public class SessionPair {
    public final com.google.android.exoplayer2.drm.DrmInitData first;
    public final com.google.android.exoplayer2.drm.DrmInitData second;

    public SessionPair(com.google.android.exoplayer2.drm.DrmInitData first, com.google.android.exoplayer2.drm.DrmInitData second) {
        this.first = first;
        this.second = second;
    }
}
