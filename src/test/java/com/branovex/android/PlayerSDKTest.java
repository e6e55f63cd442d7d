/*
 * Checks that, after the shared test setup, PlayerSDK initialisation under Robolectric leaves a
 * downloader among its plugins, at least one player plugin and one renderer plugin, and DASH
 * playback registered.
 */
package com.branovex.android;

import android.app.Application;

import com.branovex.android.player.DashPlaybackPluginAccess;
import com.branovex.sdk.downloader.DownloaderPlugin;
import com.branovex.testutil.SdkSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayerSDKTest {

    @Test
    public void startsWithItsPluginsAndTheDownloader() throws Throwable {
        SdkSetup.init();

        PlayerSDK.ensureInitialized();
        // ORed over every plugin, so one DownloaderPlugin anywhere in the list is enough.
        boolean downloader = false;
        for (Plugin plugin : PlayerSDK.getPlugins()) {
            downloader |= plugin instanceof DownloaderPlugin;
        }
        assertTrue(downloader);
        assertFalse(PlayerSDK.getPlayerPlugins().isEmpty());
        assertFalse(PlayerSDK.getRendererPlugins().isEmpty());
        assertTrue(DashPlaybackPluginAccess.dashIsRegistered());
    }
}
