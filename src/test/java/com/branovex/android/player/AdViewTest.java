/*
 * Opens a DASH audio manifest from a local file server with advert data attached. It checks that
 * no view is added for adverts and that the controller still leaves Idle. Each test gets a fresh
 * file server and SDK setup, and the server is stopped after the test.
 */
package com.branovex.android.player;

import android.app.Application;
import android.os.Bundle;

import com.branovex.testutil.LocalFiles;
import com.branovex.testutil.SdkSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdViewTest {

    private LocalFiles files;

    @Before
    public void setUp() throws Throwable {
        files = LocalFiles.start();
        SdkSetup.init();
    }

    @After
    public void tearDown() {
        files.stop();
    }

    @Test
    public void withoutAnAdProviderTheAdViewStaysDetachedAndTheStreamOpens() throws Throwable {
        PlayerView view = new PlayerView(RuntimeEnvironment.getApplication());
        final OfflineKeyStore controller = view.getPlayerController();
        // Counted before open so the assert below can tell whether open added a view.
        int children = view.getChildCount();
        Bundle adverts = new Bundle();
        adverts.putString("tag", "preroll");
        Bundle bundle = new Bundle();
        bundle.putString("INTENT_URL", files.url("dash/audio.mpd"));
        // Playback isn't started, so the test waits only for the state to leave Idle.
        bundle.putBoolean("INTENT_START_PLAYING", false);
        bundle.putParcelable("INTENT_ADVERTS_DATA", adverts);

        controller.open(bundle);

        assertEquals(children, view.getChildCount());
        // runTasksUntil returns false if the state is still Idle when its 5000 limit runs out,
        // which fails the test.
        assertTrue(SdkSetup.runTasksUntil(() -> controller.getState() != OfflineKeyStore.PlaybackInfo.Idle, 5000));
        // Destroyed before tearDown stops the file server.
        controller.destroy();
    }
}
