package com.branovex.android.drm2;

import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.SecurityLevel;

/**
 * Filter is a bit set: 0x20 denies everything, 2 allows no DRM, 0x10 SOFTWARE, 8 ROOT_OF_TRUST, 4
 * SECURE_MEDIA_PATH. Filter 0x12 allows unprotected and SOFTWARE content.
 */
public class SecurityLevelCheck {

    // checks whether the requirement flags permit the given DRM configuration
    public static boolean isPermitted(int filter, DrmConfiguration drmConfiguration) {

        // this flag always blocks
        if ((filter & 0x20) > 0) {
            // Checked first, so 0x20 overrides every permitting bit.
            return false;
        }

        // Flag 2 only matters here; with DRM present it is ignored.
        if (drmConfiguration == null) {

            // without DRM only the flag 2 permits
            if ((filter & 2)  > 0) {
                return true;
            }

        } else {

            final SecurityLevel securityLevel = drmConfiguration.getSecurityLevel();
            if (securityLevel == SecurityLevel.SOFTWARE && (filter & 0x10) > 0) {
                return true;
            }
            if (securityLevel == SecurityLevel.ROOT_OF_TRUST && (filter & 8) > 0) {
                return true;
            }
            if (securityLevel == SecurityLevel.SECURE_MEDIA_PATH && (filter & 4) > 0) {
                return true;
            }

        }

        // default: no
        return false;
    }
}
