/*
 * Fills the map it is given with a SecurityLevel for Playready and for Widevine, probing each one
 * only if DrmUtil reports it as supported. DrmUtil.getSecurityLevel calls it while building its
 * cache, holding its lock. Each probe creates a media DRM, reads its "securityLevel" property and
 * releases it in finally. If creating the DRM throws an unsupported-scheme exception, nothing is
 * stored for that scheme.
 */
package com.branovex.android.drm;

import android.annotation.TargetApi;
import android.media.UnsupportedSchemeException;

import com.branovex.android.SdkUtils;

import java.util.List;

@SuppressWarnings("deprecation")
@TargetApi(18)
class SecurityLevelProbe {

    static void populateSecurityLevels(android.support.v4.util.SimpleArrayMap<DrmType, SecurityLevel> target) {
        List<DrmType> all = DrmUtil.getSupportedSchemes();
        if (all.contains(DrmType.Playready)) {
            ThrottledMediaDrm drm = null;
            try {
                drm = DrmUtil.createMediaDrm(SdkUtils.drmUuidSecondary);
                SecurityLevel level = probeSecurityLevel(drm);
                target.put(DrmType.Playready, level);
            } catch (UnsupportedSchemeException e) {
            } catch (com.google.android.exoplayer2.drm.UnsupportedDrmException e) {
            } finally {
                if (drm != null) {
                    drm.release();
                }
            }
        }
        if (all.contains(DrmType.Widevine)) {
            ThrottledMediaDrm drm = null;
            try {
                // For Widevine, createMediaDrm may first set the level to "L3" when keep-alive is
                // enabled, so the probe then reports SOFTWARE.
                drm = DrmUtil.createMediaDrm(SdkUtils.drmUuidPrimary);
                SecurityLevel level = probeSecurityLevel(drm);
                target.put(DrmType.Widevine, level);
            } catch (UnsupportedSchemeException e) {
            } catch (com.google.android.exoplayer2.drm.UnsupportedDrmException e) {
            } finally {
                if (drm != null) {
                    drm.release();
                }
            }
        }
    }

    private static SecurityLevel probeSecurityLevel(ThrottledMediaDrm drm) {
        try {
            String level = drm.getPropertyString("securityLevel");
            // "L1" maps to SECURE_MEDIA_PATH and "L2" maps to ROOT_OF_TRUST. Any other value, such
            // as "L3", and any failed read, including a null property that makes the switch throw,
            // gives SOFTWARE.
            switch(level) {
                case "L1":
                    return SecurityLevel.SECURE_MEDIA_PATH;
                case "L2":
                    return SecurityLevel.ROOT_OF_TRUST;
            }
        } catch (Exception e) {
            // fall back to software if the level can not be read
        }
        return SecurityLevel.SOFTWARE;
    }
}
