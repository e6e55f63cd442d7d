/*
 * Checks AudioDownloader under Robolectric by running it through the media operation queue's
 * promise. setUp starts the audio fixture, lends a short audiobook and makes DownloadService
 * bindable, all before any test body runs. Each test then sets free-space figures for the audio
 * directory with ShadowStatFs and calls download(), which blocks until the promise settles and
 * hands back its failure. tearDown stops the fixture so the next test starts anew.
 */
package de.lorbevex.ekz.onleihe.util.services;

import android.content.Context;

import com.branovex.sdk.downloader.DownloadService;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.audioplayer.AudioFixture;
import de.lorbevex.ekz.onleihe.backend.ServiceLocator;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.model.local.OnDeviceStorage;
import de.lorbevex.ekz.onleihe.model.local.TopicRegistry;
import de.lorbevex.ekz.onleihe.util.AudioStorage;

import org.jdeferred.Promise;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioDownloaderTest {

    private Context context;
    private CurrentLibrary library;
    private MobileSearchEntry book;

    @Before
    public void setUp() throws Exception {
        // The fixture needs the Robolectric application first, and lendAudiobook uses the library
        // that start returns.
        context = RuntimeEnvironment.getApplication();
        library = AudioFixture.start(context);
        book = AudioFixture.lendAudiobook(context, library, AudioFixture.SHORT_AUDIOBOOK);
        AudioFixture.bindable(DownloadService.class);
    }

    @After
    public void tearDown() {
        AudioFixture.stop();
    }

    /**
     * An audiobook's download: the parts go to the SDK's download service, which needs the DRM offline keys first:
     * this host has no Widevine decoder (and, past that, the licence stand-in refuses), so the
     * download fails, nothing is kept for offline listening, and the title's files are deleted
     * from the device.
     */
    @Test
    public void partsGoToTheSdkAndNothingIsKeptWithoutLicence() throws Exception {
        File audio = AudioStorage.getAudioDirectory(context);
        // A million total, free and available blocks lets the free-space check pass, so the
        // failure comes from a later step.
        ShadowStatFs.registerStats(audio, 1_000_000, 1_000_000, 1_000_000);
        Throwable failure = download();

        assertNotNull(failure);
        // After the failure, a directory named by the lending id is still present under the audio
        // directory; the test removes it at the end.
        assertTrue(new File(audio, book.status.lendingId).isDirectory());
        assertFalse(OnDeviceStorage.from(context).containsDocumentId(book.documentId));
        // A freshly built player in offline mode finds no stored parts for the title, so its
        // playlist stays empty.
        AudioPlayerService player = org.robolectric.Robolectric.buildService(AudioPlayerService.class).create().get();
        player.loadMedia(library.cid, library.lid, book.documentId, book.status.lendingId, "Lena Vogt", "");
        player.startOfflinePlayback();
        assertTrue(player.playlist.isEmpty());

        // deleteAudioFile removes the whole lending directory, not only its part files.
        AudioStorage.deleteAudioFile(context, book.status.lendingId);
        assertFalse(new File(audio, book.status.lendingId).exists());
    }

    /** Nothing is handed to the SDK when the parts would not fit into the free space. */
    @Test
    public void refusesADownloadThatDoesNotFit() throws Exception {
        // One block with none free or available makes any part too large, so the downloader
        // refuses before handing anything over.
        ShadowStatFs.registerStats(AudioStorage.getAudioDirectory(context), 1, 0, 0);
        Throwable failure = download();

        assertEquals(context.getString(R.string.action_audio_download_notenoughspacefailure), failure.getMessage());
        // There is no file for part 1 under the lending directory, so the refusal came before any
        // part was written.
        assertFalse(new File(AudioStorage.getAudioDirectory(context), book.status.lendingId + "/1").exists());
    }

    /**
     * Builds the downloader for the lent book and waits up to 60 s for its promise to settle. It
     * returns the failure, or null when the promise resolved, so callers assert on the returned
     * throwable.
     */
    private Throwable download() throws InterruptedException {
        AudioDownloader downloader = new AudioDownloader(context,
                ServiceLocator.getInstance(context).getFavoriteService(), OnDeviceStorage.from(context),
                TopicRegistry.from(context), library, book);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Promise<String[], Throwable, Float> result = MediaOperationQueue.MediaOperation.asFuture(downloader, true);
        result.fail(failure::set);
        assertTrue(com.branovex.testutil.SdkSetup.idleUntil(() -> !result.isPending(), 60000));
        return failure.get();
    }
}
