package com.branovex.android.player;

import java.util.List;
import java.util.UUID;

/**
 * Extended DRM interface to indicate which UUIDs can be
 * used with it.
 */
interface DrmSchemeSupport extends com.google.android.exoplayer2.drm.MediaDrmCallback {
    /**
     * @return {@link java.util.List} of {@link java.util.UUID}s that can be used with this interface.
     */
    List<UUID> getSupportedUuids();

    void reset();
}
