/*
 * Plays a title's audio sample through AudioPlayer and checks, via a listener that logs its
 * callbacks, that playback starts, reports progress and stops. Robolectric's ShadowMediaPlayer is
 * given media info for the URL so preparing the player succeeds. The listener is handed over in a
 * WeakReference, and the test keeps the only strong reference in its local variable while it runs.
 * The log is read only after the player has produced events: first by polling until both the start
 * and the progress entries appear, then once more after stop.
 */
package de.lorbevex.ekz.onleihe.audioplayer;

import de.lorbevex.ekz.onleihe.util.AudioPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioSampleTest {

    /**
     * The audio sample: a title's audio sample is prepared, started, counted down and stopped; the device's
     * media player stand-in only lets the code run.
     */
    @Test
    public void sampleStartsCountsDownAndStops() throws Exception {
        String url = "http://127.0.0.1:8089/files/audio/part1.mp3";
        // MediaInfo(3000, 0) gives the source a 3000 ms duration and no preparation delay, so
        // preparation completes as soon as the looper runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
        Events events = new Events();

        AudioPlayer player = AudioPlayer.create(RuntimeEnvironment.getApplication(), url, "D1007",
                new WeakReference<>(events));
        // create registers the new player as the shared instance that getInstance returns.
        assertSame(player, AudioPlayer.getInstance());
        assertTrue(player.playing);
        // Both entries are needed: "started" alone would pass before any progress callback, and
        // "left 3" comes from 3000 ms divided by 1000.
        assertTrue(AudioFixture.await(() -> events.log.contains("started") && events.log.contains("left 3")));
        assertTrue(player.mediaPlayer.isPlaying());

        player.stop();
        assertEquals("stopped", events.log.get(events.log.size() - 1));
        // After stop the player keeps no media player, yet the shared instance still remembers its
        // title.
        assertNull(player.mediaPlayer);
        assertEquals("D1007", AudioPlayer.getInstance().getTitle());
    }

    private static final class Events implements AudioPlayer.PlayerListener {
        /**
         * A copy-on-write list lets callbacks append entries while the test reads or iterates the
         * log.
         */
        final List<String> log = new CopyOnWriteArrayList<>();

        @Override
        public void showError(CharSequence error) {
            log.add("error " + error);
        }

        @Override
        public void onPlaybackStarted() {
            log.add("started");
        }

        @Override
        public void onPlaybackStopped() {
            log.add("stopped");
        }

        @Override
        public void onPlaybackStateChanged() {
        }

        @Override
        public void onProgress(int millis) {
            // Integer division turns milliseconds into whole seconds, so any value from 3000 to
            // 3999 logs "left 3".
            log.add("left " + millis / 1000);
        }
    }
}
