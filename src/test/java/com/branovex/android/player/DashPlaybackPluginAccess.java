package com.branovex.android.player;

import com.branovex.android.PlayerSDK;

/**
 * Looks into the player plug-ins that PlayerSDK holds (the plug-in classes are package-private).
 */
public final class DashPlaybackPluginAccess {

    private DashPlaybackPluginAccess() {
    }

    public static boolean dashIsRegistered() {
        for (PlayerConfigurator configurator : PlayerSDK.getPlayerPlugins()) {
            if (configurator instanceof DashPlaybackPlugin) {
                return true;
            }
        }
        return false;
    }
}
