/*
 * Round-trips a DownloadInfo through DownloadStorage. One instance persists the download into a
 * storage folder, and a second instance over the same folder reads it back by id. The test then
 * compares the state, remote URL, DRM configuration type and custom data, track language and type
 * index, selected indices, chunk length and completion, and request params.
 */
package com.branovex.sdk.downloader;

import android.app.Application;
import android.net.Uri;
import android.os.Bundle;

import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.drm.DrmType;
import com.branovex.android.player.track.AudioTrack;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadStorageTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aStoredDownloadIsReadBackFromItsProtobufFile() throws Exception {
        File storageDir = folder.newFolder("storage");
        DownloadInfo download = new DownloadInfo("book-2", "http://127.0.0.1/files/dash/audio.mpd",
                folder.newFolder("book-2"), false);
        // State 3 is only checked for equality after reading back.
        download.setState(3);
        download.setDrmConfiguration(new DrmTodayConfiguration.Builder("http://127.0.0.1/", "user", "session",
                "merchant", "asset", DrmType.Widevine).setCustomData("book-2-1").build());
        AudioTrack track = new AudioTrack(24000);
        track.setLanguage("de");
        track.setTypeIndex(0);
        track.setGroupIndex(0);
        download.setVideoTracks(new AudioTrack[]{track});
        download.setSelectedAudioTrackIndices(new int[]{0});
        // 6548 is the value read back later as the chunk's length.
        DownloadChunk chunk = new DownloadChunk(Uri.parse("http://127.0.0.1/files/dash/chunk-1.m4s"), 1, 1, 1, 2000000, 0, 6548);
        chunk.index = 0;
        // The chunk path lies inside the download's local base folder, the book-2 folder passed
        // above.
        chunk.filePath = new File(download.getLocalBaseFolder(), "chunk-1.m4s").getAbsolutePath();
        chunk.completed = true;
        download.setSegments(new DownloadChunk[]{chunk});
        Bundle params = new Bundle();
        params.putString("token", "t1");
        // Request params travel as a Bundle and are read back by key.
        download.setRequestParams(params);
        new DownloadStorage(storageDir).persist(download);

        DownloadInfo read = new DownloadStorage(storageDir).getDownload("book-2");

        assertEquals(3, read.getState());
        assertEquals("http://127.0.0.1/files/dash/audio.mpd", read.getRemoteUrl());
        // The configuration must come back as a DrmTodayConfiguration, not only as its common
        // type.
        assertTrue(read.getDrmConfiguration() instanceof DrmTodayConfiguration);
        assertEquals("book-2-1", read.getDrmConfiguration().customData);
        assertEquals("de", read.getVideoTracks()[0].getLanguage());
        assertEquals(0, read.getVideoTracks()[0].getTypeIndex());
        assertArrayEquals(new int[]{0}, read.getSelectedAudioTrackIndices());
        assertEquals(6548, read.getSegments()[0].length);
        assertTrue(read.getSegments()[0].completed);
        assertEquals("t1", read.getRequestParams().getString("token"));
    }
}
