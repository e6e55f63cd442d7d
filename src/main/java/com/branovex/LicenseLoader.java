package com.branovex;

/**
 * Supplies the SDK's licence key, which the player sends with every registration of a playback.
 * The app hands one to {@code PlayerSDK.init(Context, LicenseLoader)}.
 */
public interface LicenseLoader {

    /**
     * @return the licence key bytes
     * @throws Exception if the key cannot be read
     */
    byte[] getLicenseData() throws Exception;
}
