/*
 * Adds an external WebVTT subtitle to a controller, opens a DASH manifest, and sets a CaptionStyle
 * on the controller. It then checks that the style reaches the SubtitleView held by the player
 * view's PlayerViewHolder component. It also checks that save() writes the subtitle's URL and MIME
 * type into the Bundle. The view's applied style is read by reflection from its private field
 * named style.
 */
package com.branovex.android.player;

import android.app.Application;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;

import com.branovex.android.subtitle.CaptionStyle;
import com.branovex.android.view.PlayerViewHolder;
import com.branovex.testutil.LocalFiles;
import com.branovex.testutil.SdkSetup;
import com.google.android.exoplayer2.ui.CaptionStyleCompat;
import com.google.android.exoplayer2.ui.SubtitleView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SubtitleTest {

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
    public void externalSubtitlesAreStyledInThePlayerViewAndSaved() throws Throwable {
        String vtt = files.url("dash/subtitles.vtt");
        PlayerView view = new PlayerView(RuntimeEnvironment.getApplication());
        final OfflineKeyStore controller = view.getPlayerController();
        // Registered before openState; the saved Bundle later lists exactly this one subtitle.
        controller.addSubtitle(vtt, "text/vtt", "de", "Deutsch");
        controller.openState(new PlaybackState(files.url("dash/audio.mpd"), 0, false, null));
        // The result is not asserted, so the test goes on even if the state is still Idle after
        // 500 rounds (5000 / 10).
        SdkSetup.runTasksUntil(() -> controller.getState() != OfflineKeyStore.PlaybackInfo.Idle, 5000);

        CaptionStyle style = new CaptionStyle();
        style.foregroundColor = Color.YELLOW;
        style.backgroundColor = Color.BLACK;
        // windowColor and typeface are set but never compared; only foreground, background, edge
        // type and edge color are asserted.
        style.windowColor = Color.TRANSPARENT;
        style.edgeType = CaptionStyleCompat.EDGE_TYPE_OUTLINE;
        style.edgeColor = Color.BLUE;
        style.typeface = Typeface.DEFAULT_BOLD;
        controller.setCaptionStyle(style);

        SubtitleView subtitleView = (SubtitleView) view.findPluginComponent(PlayerViewHolder.class).getView();
        // getField reads the SubtitleView's private style field, the CaptionStyleCompat the view
        // holds.
        CaptionStyleCompat applied = ReflectionHelpers.getField(subtitleView, "style");
        assertEquals(Color.YELLOW, applied.foregroundColor);
        assertEquals(Color.BLACK, applied.backgroundColor);
        assertEquals(CaptionStyleCompat.EDGE_TYPE_OUTLINE, applied.edgeType);
        assertEquals(Color.BLUE, applied.edgeColor);

        Bundle saved = new Bundle();
        controller.save(saved);
        // Subtitles are saved as a list of Bundles, one per added subtitle, each keyed by URL and
        // MIME type.
        ArrayList<Bundle> subtitles = saved.getParcelableArrayList("INTENT_SUBTITLE_BUNDLE_ARRAYLIST");
        assertEquals(1, subtitles.size());
        assertEquals(vtt, subtitles.get(0).getString("INTENT_SUBTITLE_URL"));
        assertEquals("text/vtt", subtitles.get(0).getString("INTENT_SUBTITLE_MIME_TYPE"));
        controller.destroy();
    }
}
