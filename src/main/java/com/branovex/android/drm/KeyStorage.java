package com.branovex.android.drm;

/**
 * Interface to a very basic key persistance mechanism. It is designed to enable to persist the
 * keyIds of offline keys.
 */
public interface KeyStorage {

    /**
     * Saves the given keyId with the given blobId
     */
    void save(String blobId, byte[] keyId);

    /**
     * Loads the keyId for the given blobId
     */
    byte[] load(String blobId);
}
