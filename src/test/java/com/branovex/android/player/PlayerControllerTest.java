/*
 * Drives a player controller through a full session against the local file server: open a DASH
 * manifest, play, seek, pause, set speed, volume and looping, then save to a Bundle. It then waits
 * until the registration server's refusal of the licence key produces error type 23 and returns
 * the player to Idle. A listener collects states, errors and seek targets into lists that are
 * checked at the end. A second controller is restored from the saved Bundle.
 */
package com.branovex.android.player;

import android.app.Application;
import android.os.Bundle;

import com.branovex.android.player.error.PlayerException;
import com.branovex.testutil.LocalFiles;
import com.branovex.testutil.SdkSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayerControllerTest {

    private LocalFiles files;
    /**
     * Copy-on-write lists let listener callbacks add entries while the waiting loops below read
     * them.
     */
    private final List<OfflineKeyStore.PlaybackInfo> states = new CopyOnWriteArrayList<>();
    private final List<PlayerException> errors = new CopyOnWriteArrayList<>();
    private final List<Long> seeks = new CopyOnWriteArrayList<>();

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
    public void opensPlaysSeeksSavesAndIsStoppedByTheLicenceCheck() throws Throwable {
        String url = files.url("dash/audio.mpd");
        final OfflineKeyStore controller = new PlayerView(RuntimeEnvironment.getApplication()).getPlayerController();
        controller.addPlayerListener(new PlayerEventAdapter() {
            @Override
            public void onStateChanged(OfflineKeyStore.PlaybackInfo info) {
                states.add(info);
            }

            @Override
            public void onError(PlayerException error) {
                errors.add(error);
            }

            @Override
            public void onSeekTo(long destinationPosition) {
                seeks.add(destinationPosition);
            }

        });
        // SdkSetup keeps one registration server for the whole JVM, so the count is taken first.
        // The check after the refusal then sees exactly one new request from this test.
        int registrations = SdkSetup.registration.requests().size();

        controller.openState(new PlaybackState(url, 0, false, null));
        // Runs one task at a time and stops as soon as the state leaves Idle, before later tasks
        // such as the licence refusal can put it back to Idle.
        assertTrue(SdkSetup.runTasksUntil(() -> controller.getState() != OfflineKeyStore.PlaybackInfo.Idle, 5000));
        controller.play();
        assertTrue(controller.isPlaying());
        // The 2_000_000 set here is read back unchanged, and the listener records it as a seek
        // target, checked later as 2_000_000L because the list holds Long.
        controller.setPosition(2_000_000);
        assertEquals(2_000_000, controller.getPosition());
        controller.pause();
        assertFalse(controller.isPlaying());
        controller.setSpeed(1.5f);
        controller.setVolume(0.5f);
        controller.setLooping(true);

        Bundle saved = new Bundle();
        assertTrue(controller.save(saved));
        assertEquals(url, saved.getString("INTENT_URL"));
        assertEquals(0.5f, saved.getFloat("INTENT_AUDIO_VOLUME"), 0f);
        assertTrue(saved.getBoolean("INTENT_ENABLE_LOOPING"));

        // the registration stand-in refuses the licence key: the player reports it and stops
        assertTrue(SdkSetup.idleUntil(() -> hasError(23) && controller.getState() == OfflineKeyStore.PlaybackInfo.Idle, 10000));
        assertEquals(registrations + 1, SdkSetup.registration.requests().size());
        // The registration request carries the key returned by the licence loader given to
        // PlayerSDK.init in SdkSetup.
        assertEquals("test-licence-key", SdkSetup.registration.requests().get(registrations).get("CL-KEY"));
        assertTrue(states.contains(OfflineKeyStore.PlaybackInfo.Preparing));
        assertTrue(states.contains(OfflineKeyStore.PlaybackInfo.Buffering));
        // The last recorded state must be Idle, where the refusal leaves the player.
        assertEquals(OfflineKeyStore.PlaybackInfo.Idle, states.get(states.size() - 1));
        assertTrue(seeks.contains(2_000_000L));

        // A fresh controller opened from the saved Bundle takes back the URL and the looping flag.
        OfflineKeyStore restored = new PlayerView(RuntimeEnvironment.getApplication()).getPlayerController();
        restored.open(saved);
        assertEquals(url, restored.getPlaybackState().url);
        assertTrue(restored.isLooping());
        restored.release();
    }

    /**
     * Scans every collected error for the given type and returns false when none has arrived.
     */
    private boolean hasError(int type) {
        for (PlayerException error : errors) {
            if (error.getType() == type) {
                return true;
            }
        }
        return false;
    }

}
