/*
 * Stand-in for the player SDK vendor's native libraries (libgnustl_shared.so, libsdk.so), which
 * cannot be had and cannot load on this host. No Java class of the SDK declares a native method,
 * so nothing calls into them; the stand-in tells the SDK's loader that there is nothing to load.
 * Call install() before PlayerSDK.init(...).
 */
package com.branovex.stub;

import com.branovex.android.player.NativeLibraryLoader;

public final class NativeParts {

    private NativeParts() {
    }

    public static void install() {
        NativeLibraryLoader.loadEnabled = false;
    }
}
