/*
 * Checks that offline DRM key set ids saved through PlayerSDK's storageHandler are stored per
 * media id in shared preferences. It also checks that a DownloadInfo reports keys only when its
 * DRM custom data names an id that has them. The global handler is replaced for the test and
 * restored afterwards.
 */
package com.branovex.sdk.downloader;

import android.app.Application;

import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.drm.DrmType;
import com.branovex.android.drm.KeyStorage;
import com.branovex.android.drm.SharedPrefsKeyStorage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OfflineKeysTest {

    /**
     * Captured when the test instance is built, before the test swaps it, so tearDown can put back
     * the handler that other tests see.
     */
    private final KeyStorage previous = PlayerSDK.storageHandler;

    @After
    public void tearDown() {
        PlayerSDK.storageHandler = previous;
    }

    @Test
    public void offlineKeysAreKeptPerMediaIdAndMarkTheDownload() {
        Application app = RuntimeEnvironment.getApplication();
        PlayerSDK.storageHandler = new SharedPrefsKeyStorage(app);
        byte[] keySetId = {1, 2, 3, 4, 5};

        PlayerSDK.storageHandler.save("book-1-1", keySetId);

        // the app reads the keys with a storage of its own over the same preferences
        assertArrayEquals(keySetId, new SharedPrefsKeyStorage(app).load("book-1-1"));
        // An id with nothing saved gives null.
        assertNull(new SharedPrefsKeyStorage(app).load("book-1-2"));
        // download() uses the same string as both id and custom data, so book-1-1 matches the
        // saved key set and book-1-2 does not.
        assertTrue(download("book-1-1").hasDrmKeys());
        assertFalse(download("book-1-2").hasDrmKeys());
    }

    private static DownloadInfo download(String offlineId) {
        DownloadInfo info = new DownloadInfo(offlineId, "http://127.0.0.1/files/dash/audio.mpd", new File("downloads"), false);
        info.setDrmConfiguration(new DrmTodayConfiguration.Builder("http://127.0.0.1/", "user", "session", "merchant",
                "asset", DrmType.Widevine).setCustomData(offlineId).build());
        return info;
    }
}
