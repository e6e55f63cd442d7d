/*
 * Exercises the download service through its binder against the local file server, and separately
 * the size probe of a single track. The first test builds a DownloadInfo from a manifest with
 * startDownload, queues and resumes it, and follows local broadcasts for one download id from
 * created through completed to deleted, checking the files on disk. The second test parses a
 * manifest whose SegmentTemplate gets an empty SegmentTimeline. It checks that refreshLastChunk
 * reports false and logs nothing under the TrackDownload tag. The receiver is registered before
 * and unregistered after each test.
 */
package com.branovex.sdk.downloader;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.branovex.android.PlayerSDK;
import com.branovex.android.datasource.CustomDataSourceFactory;
import com.branovex.android.player.BranovexMpdParser;
import com.branovex.testutil.LocalFiles;
import com.branovex.testutil.SdkSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LocalFiles files;
    private final List<String> actions = new CopyOnWriteArrayList<>();
    /**
     * Records, in arrival order, only broadcasts whose download_id extra is book-1; the first
     * entry is later asserted to be created.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("book-1".equals(intent.getStringExtra("com.branovex.intent.download_id"))) {
                actions.add(intent.getAction());
            }
        }
    };

    @Before
    public void setUp() throws Throwable {
        files = LocalFiles.start();
        SdkSetup.init();
        IntentFilter filter = new IntentFilter();
        // One filter covers seven actions, each the shared prefix plus a suffix such as completed,
        // and it also carries the downloads category.
        for (String action : new String[]{"created", "started", "progress", "completed", "stopped", "deleted", "error"}) {
            filter.addAction("com.branovex.downloads.action." + action);
        }
        filter.addCategory("com.branovex.intent.downloads");
        LocalBroadcastManager.getInstance(PlayerSDK.getContext()).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(PlayerSDK.getContext()).unregisterReceiver(receiver);
        files.stop();
    }

    @Test
    public void addsStartsCompletesAndRemovesADownloadWithBroadcasts() throws Throwable {
        // create() runs the service's onCreate through Robolectric; onBind returns the binder the
        // test then calls directly.
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        DownloadBinder binder = (DownloadBinder) service.onBind(new Intent());
        File target = folder.newFolder("book-1");
        Bundle args = new Bundle();
        args.putString("INTENT_URL", files.url("dash/audio.mpd"));
        args.putString("INTENT_DOWNLOAD_ID", "book-1");
        args.putString("INTENT_DOWNLOAD_FOLDER", target.getAbsolutePath());
        // One-element arrays let the anonymous callback set values that the waiting lambda reads.
        final DownloadInfo[] result = new DownloadInfo[1];
        final Exception[] failure = new Exception[1];

        binder.startDownload(RuntimeEnvironment.getApplication(), args, new DownloadRequest.DownloadCallback() {
            @Override
            public void onError(Exception ex) {
                failure[0] = ex;
            }

            @Override
            public void onComplete(DownloadInfo download) {
                result[0] = download;
            }
        });
        // Waits for either callback, so a failure ends the wait early; the next assert prints that
        // failure as its message.
        assertTrue(SdkSetup.idleUntil(() -> result[0] != null || failure[0] != null, 20000));
        assertNotNull(String.valueOf(failure[0]), result[0]);
        assertEquals(1, result[0].getVideoTracks().length);

        // addDownload and then resumeDownload by id start the transfer that the broadcasts report.
        binder.addDownload(result[0], false);
        binder.resumeDownload("book-1");
        // Stops on completed or on error, so an error ends the wait without running the full 30000
        // ms.
        assertTrue(SdkSetup.idleUntil(() -> actions.contains("com.branovex.downloads.action.completed")
                || actions.contains("com.branovex.downloads.action.error"), 30000));
        assertTrue(actions.toString(), actions.contains("com.branovex.downloads.action.completed"));
        assertEquals("com.branovex.downloads.action.created", actions.get(0));
        assertTrue(actions.contains("com.branovex.downloads.action.started"));
        assertTrue(actions.contains("com.branovex.downloads.action.progress"));
        // The manifest is stored in the target folder under its own file name.
        assertTrue(new File(target, "audio.mpd").isFile());

        // the binder's pause takes the download off the device
        binder.deleteDownload("book-1");
        assertTrue(SdkSetup.idleUntil(() -> actions.contains("com.branovex.downloads.action.deleted"), 10000));
        // Once deleted is broadcast, the download's whole folder is gone from disk.
        assertFalse(target.exists());
    }

    @Test
    public void sizeProbeOfATrackWithoutSegmentsFallsBackWithoutAnError() throws Throwable {
        // Reads the manifest straight from the working directory and inserts an empty
        // SegmentTimeline, leaving the track with no segments.
        String mpd = new String(Files.readAllBytes(Paths.get("stubs/backend/files/dash/audio.mpd")), "UTF-8")
                .replace("</SegmentTemplate>", "<SegmentTimeline/></SegmentTemplate>");
        TrackDownload track = new TrackDownload(0, 1, 0, 0, 0, false, 0, false, 0, 0);
        // The parsed manifest is set directly on the track, so no network fetch of the manifest
        // takes part; the URI only gives the base address.
        track.manifest = new BranovexMpdParser(false, false).parse(Uri.parse(files.url("dash/audio.mpd")),
                new ByteArrayInputStream(mpd.getBytes("UTF-8")));
        assertFalse(track.refreshLastChunk(new CustomDataSourceFactory(PlayerSDK.getContext()), 4000));
        // ShadowLog collects log calls, so an empty list for this tag means the fallback logged
        // nothing there.
        assertTrue(ShadowLog.getLogsForTag("TrackDownload").isEmpty());
    }
}
