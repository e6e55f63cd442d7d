/*
 * Parses two inline DASH manifests with the parser under test, which is built with two boolean
 * flags, and checks what reaches the ExoPlayer manifest. The first test checks format fields; the
 * second, which sets the first flag, checks base URLs per period. Nothing is fetched: the URI
 * given to parse only serves as the base for resolving relative URLs.
 */
package com.branovex.android.player;

import android.app.Application;
import android.net.Uri;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BranovexMpdParserTest {

    /**
     * Codecs, mime type and sample rate sit on the AdaptationSet, not on the Representation, so
     * the format can get them only by inheriting them. Segments last 2000 at timescale 1000, i.e.
     * 2 s, so the 4 s presentation has two segments.
     */
    private static final String MPD = "<?xml version=\"1.0\"?>\n"
            + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT4S\">\n"
            + " <Period id=\"0\" start=\"PT0S\">\n"
            + "  <AdaptationSet contentType=\"audio\" mimeType=\"audio/mp4\" codecs=\"mp4a.40.2\" audioSamplingRate=\"22050\">\n"
            + "   <Representation id=\"a\" bandwidth=\"24000\">\n"
            + "    <AudioChannelConfiguration schemeIdUri=\"urn:mpeg:dash:23003:3:audio_channel_configuration:2011\" value=\"F801\"/>\n"
            + "    <SegmentTemplate timescale=\"1000\" duration=\"2000\" initialization=\"init.m4s\" media=\"chunk-$Number$.m4s\" startNumber=\"1\"/>\n"
            + "   </Representation>\n"
            + "  </AdaptationSet>\n"
            + " </Period>\n"
            + "</MPD>\n";

    /**
     * The first period runs from 0 to 2 s with no BaseURL; the second starts at 2 s with the
     * relative BaseURL part2/.
     */
    private static final String TWO_PERIODS = "<?xml version=\"1.0\"?>\n"
            + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT4S\">\n"
            + " <Period id=\"0\" start=\"PT0S\" duration=\"PT2S\">\n"
            + "  <AdaptationSet mimeType=\"audio/mp4\"><Representation id=\"a\" bandwidth=\"24000\"/></AdaptationSet>\n"
            + " </Period>\n"
            + " <Period id=\"1\" start=\"PT2S\">\n"
            + "  <BaseURL>part2/</BaseURL>\n"
            + "  <AdaptationSet mimeType=\"audio/mp4\"><Representation id=\"b\" bandwidth=\"24000\"/></AdaptationSet>\n"
            + " </Period>\n"
            + "</MPD>\n";

    @Test
    public void hexChannelMasksAndAdaptationSetDefaultsReachTheFormat() throws Exception {
        DashManifest manifest = new BranovexMpdParser(false, false).parse(Uri.parse("http://127.0.0.1/files/dash/audio.mpd"),
                new ByteArrayInputStream(MPD.getBytes(StandardCharsets.UTF_8)));

        // Period 0, adaptation set 0, representation 0 is the only representation in MPD.
        Format format = manifest.getPeriod(0).adaptationSets.get(0).representations.get(0).format;
        // F801: five of the counted front/surround bits and LFE
        assertEquals(6, format.channelCount);
        // Taken from audioSamplingRate on the AdaptationSet, since the Representation sets none.
        assertEquals(22050, format.sampleRate);
        assertEquals("mp4a.40.2", format.codecs);
    }

    @Test
    public void aPeriodWithoutItsOwnBaseUrlKeepsTheManifestsWhenPreParsing() throws Exception {
        DashManifest manifest = new BranovexMpdParser(true, false).parse(Uri.parse("http://127.0.0.1/files/dash/book.mpd"),
                new ByteArrayInputStream(TWO_PERIODS.getBytes(StandardCharsets.UTF_8)));

        // With no BaseURL in the period, the representation keeps the manifest URI whole, file
        // name included.
        assertEquals("http://127.0.0.1/files/dash/book.mpd", manifest.getPeriod(0).adaptationSets.get(0).representations.get(0).baseUrl);
        // part2/ resolves against the manifest URI by replacing its last segment, so
        // .../dash/book.mpd becomes .../dash/part2/.
        assertEquals("http://127.0.0.1/files/dash/part2/", manifest.getPeriod(1).adaptationSets.get(0).representations.get(0).baseUrl);
    }
}
