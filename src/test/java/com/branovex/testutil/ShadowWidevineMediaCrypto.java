package com.branovex.testutil;

import android.media.MediaCrypto;

import com.google.android.exoplayer2.C;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.UUID;

/**
 * The device's Widevine (the host's part, as SdkSetup's decoder is): the platform reports the
 * Widevine scheme as supported, which Robolectric's MediaCrypto does not.
 */
@Implements(MediaCrypto.class)
public class ShadowWidevineMediaCrypto {

    @Implementation
    protected static boolean isCryptoSchemeSupported(UUID uuid) {
        return C.WIDEVINE_UUID.equals(uuid);
    }
}
