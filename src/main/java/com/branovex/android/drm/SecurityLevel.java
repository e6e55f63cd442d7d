package com.branovex.android.drm;

/**
 * Description of the security level of a specific DRM implementation.
 */
@SuppressWarnings("WeakerAccess")
public enum  SecurityLevel {
    /**
     * Reported for the security level L1.
     */
    SECURE_MEDIA_PATH(1),
    /**
     * Reported for the security level L2.
     */
    ROOT_OF_TRUST(2),
    /**
     * Used for any other security level and for software implementations.
     */
    SOFTWARE(3);

    // lower values are more secure
    final int level;

    /**
     * selectScheme compares these numbers with <, so changing them changes which scheme wins.
     */
    SecurityLevel(int level) {
        this.level = level;
    }
}
