package com.branovex.android.drm;

/**
 * Enumeration of the supported DRM systems.
 */
public enum DrmType {
    /**
     * Constants are parcelled by ordinal, so reordering them changes how stored parcels read back.
     */
    Widevine,
    Oma,
    Playready,
    /**
     * Selects the best available DRM for a given platform
     */
    BestAvailable,
}
