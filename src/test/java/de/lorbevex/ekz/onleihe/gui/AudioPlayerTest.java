/*
 * Drives the audiobook player screens against a lent three-part audiobook. The shared setup logs
 * in, lends the title, gives each download part a 600000 ms duration in Robolectric's media player
 * shadow, and starts AudioService. One test plays, seeks, pauses and skips to the next part while
 * it reads the foreground notification and the saved bookmark. The other opens the track list and
 * checks the bookmark shown on a row and the intent sent to the player.
 */
package de.lorbevex.ekz.onleihe.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.model.DownloadEntry;
import de.lorbevex.ekz.onleihe.model.Title;
import de.lorbevex.ekz.onleihe.services.AudioService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest extends OldWsTestBase {

    private Title lentAudiobook() throws Exception {
        login("1001", "12345", "geheim");
        // The title list read next is taken from the app after the re-login, so index 0 is the
        // title lent here.
        lendAndRelogin("T1021", "400009");
        Title t = app.getLendedTitles().get(0);
        for (DownloadEntry part : t.downloadList) {
            // MediaInfo(600000, 0) gives each part a length of ten minutes and no preparation
            // delay. The shadow player needs this for every data source it will be asked to play.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(part.downloadUrl), new ShadowMediaPlayer.MediaInfo(600000, 0));
        }
        // The service is created and started before any player screen is opened.
        Robolectric.buildService(AudioService.class).create().startCommand(0, 1);
        return t;
    }

    private String notificationText() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        // Returns null when no notification is posted. The pause check below relies on this to
        // show that the notification goes away.
        return all.isEmpty() ? null : shadowOf(all.get(0)).getContentText().toString();
    }

    @Test
    public void playsPausesSeeksAndSwitchesParts() throws Exception {
        Title audiobook = lentAudiobook();
        // track selects the part by zero-based index. reinit is set as the track list also sets it
        // when it starts the player.
        Intent intent = new Intent().putExtra("lendedTitle", audiobook).putExtra("track", 0).putExtra("reinit", true);
        AudioPlayer player = Robolectric.buildActivity(AudioPlayer.class, intent).setup().get();
        waitFor(() -> app.isMediaPlayerPlaying && notificationText() != null);
        // The notification text is the title followed by the part number, which counts from 1.
        assertEquals("Sommer am Meer - Teil 1", notificationText());

        // 5 s played, then +30 s, then pause: the part keeps its bookmark
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        player.findViewById(R.id.ffwbutton).performClick();
        waitFor(() -> true);
        player.findViewById(R.id.playbutton).performClick();
        waitFor(() -> !app.isMediaPlayerPlaying);
        // The bookmark is stored under the title id, an underscore and the part index. About 5 s
        // of play plus the 30 s skip gives 35000 ms, and 2000 ms of slack is allowed.
        assertEquals(35000, app.settings.getInt("T1021_0", 0), 2000);
        assertEquals(null, notificationText());

        // play again, then the next part
        player.findViewById(R.id.playbutton).performClick();
        waitFor(() -> app.isMediaPlayerPlaying && notificationText() != null);
        player.findViewById(R.id.nexttrackbutton).performClick();
        // This waits for the second part to be playing and named in the notification before the
        // track text is read.
        waitFor(() -> app.isMediaPlayerPlaying && "Sommer am Meer - Teil 2".equals(notificationText()));
        assertEquals("Teil 2", ((TextView) player.findViewById(R.id.tracktext)).getText().toString());
    }

    @Test
    public void theTrackListShowsThePartsWithTheirBookmarks() throws Exception {
        Title audiobook = lentAudiobook();
        // A bookmark of 65000 ms is set for the second part (index 1) before the list is built, so
        // that row has one to show.
        app.savePreference("T1021_1", 65000);

        AudioTrackList list = Robolectric.buildActivity(AudioTrackList.class, new Intent().putExtra("lendedTitle", audiobook)).setup().get();
        ListView tracks = list.getListView();
        assertEquals(3, tracks.getAdapter().getCount());
        // The list rows only exist as child views after populateItems, and the bookmark text is
        // read from those views.
        shadowOf(tracks).populateItems();
        // 65000 ms is 1 min 5 s. In this list the time always carries an hours field, as in
        // 0:01:05.
        assertEquals("Lesezeichen: 0:01:05", ((TextView) tracks.getChildAt(1).findViewById(R.id.bookmarktext)).getText().toString());

        shadowOf(tracks).performItemClick(2);
        Intent toPlayer = shadowOf(list).getNextStartedActivity();
        assertEquals(AudioPlayer.class.getName(), toPlayer.getComponent().getClassName());
        // A click on row 2 sends track index 2, so the row position and the track index match.
        assertEquals(2, toPlayer.getIntExtra("track", -1));
        assertTrue(toPlayer.getBooleanExtra("reinit", false));
        // Opening the player from the list does not start playback by itself.
        assertFalse(app.isMediaPlayerPlaying);
    }
}
