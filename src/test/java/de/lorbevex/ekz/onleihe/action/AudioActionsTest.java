package de.lorbevex.ekz.onleihe.action;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.branovex.sdk.downloader.DownloadService;
import com.branovex.testutil.SdkSetup;

import de.lorbevex.ekz.onleihe.activity.AudioPlayerActivity;
import de.lorbevex.ekz.onleihe.activity.DocumentDetailsActivity;
import de.lorbevex.ekz.onleihe.audioplayer.AudioFixture;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.model.local.OnDeviceStorage;
import de.lorbevex.ekz.onleihe.util.AudioStorage;
import de.lorbevex.ekz.onleihe.util.services.MediaOperationQueue;
import de.lorbevex.ekz.onleihe.viewmodel.CatalogueFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An audiobook: the actions on a lent audiobook, each tapped on its details screen against the backend
 * replacement and the player SDK, whose offline licence stand-in refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioActionsTest {

    private Context context;
    private MediaOperationQueue queue;
    private File audio;
    private DocumentDetailsActivity activity;
    private MobileSearchEntry entry;
    private DownloadService downloads;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        CatalogueFixture.freshSingletons();
        CurrentLibrary library = AudioFixture.start(context);
        AudioFixture.lendAudiobook(context, library, AudioFixture.SHORT_AUDIOBOOK);
        downloads = AudioFixture.bindable(DownloadService.class);
        CatalogueFixture.bindOperationService(context);
        queue = MediaOperationQueue.getInstance(context);
        audio = AudioStorage.getAudioDirectory(context);
        ShadowStatFs.registerStats(audio, 1_000_000, 1_000_000, 1_000_000);
        activity = TitleScreen.open(context, AudioFixture.SHORT_AUDIOBOOK);
        entry = TitleScreen.entry(activity);
    }

    @After
    public void tearDown() {
        AudioFixture.stop();
    }

    /**
     * The download runs in the operation queue, its progress notification naming the title, and
     * hands the part to the SDK; without an offline licence it fails and nothing is kept.
     */
    @Test
    public void downloadReachesTheSdkAndNothingIsKeptWithoutLicence() throws Exception {
        startDownload();
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // the SDK's download service, started as Android starts it, goes to the foreground with its
        // notification on a channel of the app
        downloads.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);
        Notification downloading = shadowOf(downloads).getLastForegroundNotification();
        assertTrue(downloading != null && notifications.getNotificationChannel(downloading.getChannelId()) != null);
        assertTrue(SdkSetup.runTasksUntil(() -> shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> entry.title.equals(n.extras.getString(Notification.EXTRA_TITLE))), 20000));

        assertTrue(SdkSetup.idleUntil(() -> !queue.isRunning(entry.status.lendingId), 60000));
        assertFalse(OnDeviceStorage.from(context).containsDocumentId(entry.documentId));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // the SDK's refusal is shown on the screen
        assertTrue(latestAlert() != null);
    }

    /** The progress circle of a running download offers to cancel it and delete its files. */
    @Test
    public void cancelStopsTheDownloadAndDeletesItsFiles() throws Exception {
        startDownload();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TitleScreen.progress(activity).getWidth() > 0);
        TitleScreen.progress(activity).performClick();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(queue.isRunning(entry.status.lendingId) || queue.isQueued(entry.status.lendingId));
        assertFalse(new File(audio, entry.status.lendingId).exists());
    }

    /** Listening opens the audio player on the loan. */
    @Test
    public void listenOpensThePlayer() {
        // the bar lays the buttons out (a user sees them)
        assertTrue(TitleScreen.primaryButton(activity).getWidth() > 0 && TitleScreen.secondaryButton(activity).getWidth() > 0);
        TitleScreen.primaryButton(activity).performClick();

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(new ComponentName(context, AudioPlayerActivity.class), started.getComponent());
        assertEquals(entry.documentId, started.getStringExtra("did"));
        assertEquals(entry.status.lendingId, started.getStringExtra("lid"));
    }

    /**
     * Taps download, says yes to downloading over the mobile network, and waits until the running
     * download hands its part to the SDK (the part's folder is made for it).
     */
    private void startDownload() throws InterruptedException {
        TitleScreen.secondaryButton(activity).performClick();
        if (latestAlert() != null) {
            latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        assertTrue(SdkSetup.runTasksUntil(() -> queue.isRunning(entry.status.lendingId)
                && new File(audio, entry.status.lendingId + "/1").isDirectory(), 20000));
    }

    private static AlertDialog latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }
}
