package de.lorbevex.ekz.onleihe.util.services;

import de.lorbevex.ekz.onleihe.media.FormatTypes.FormatType;
import de.lorbevex.ekz.onleihe.model.local.DownloadFormat;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The format selectors decide which download path a title takes: the e-book download picks a
 * format the app reads (TEA before Adobe), the external app and local fulfilment an Adobe one.
 */
public class DownloadFormatResolverTest {

    private static DownloadFormat format(FormatType type) {
        return new DownloadFormat(type.id, type);
    }

    @Test
    public void readableSelectorPrefersTeaAndSkipsOtherMedia() {
        DownloadFormatResolver.FormatSelector readable = DownloadFormatResolver.selectReadable;
        assertTrue(readable.select(null, format(FormatType.ADOBE_EPUB)));
        assertTrue(readable.select(format(FormatType.ADOBE_EPUB), format(FormatType.TEA_EPUB)));
        assertFalse(readable.select(format(FormatType.TEA_EPUB), format(FormatType.ADOBE_PDF)));
        assertFalse(readable.select(null, format(FormatType.AUDIO_STREAM)));
        assertFalse(readable.select(null, format(FormatType.PDF_DESKTOP)));
    }

    @Test
    public void fulfillableSelectorTakesOnlyAdobe() {
        DownloadFormatResolver.FormatSelector fulfillable = DownloadFormatResolver.selectFulfillable;
        assertFalse(fulfillable.select(null, format(FormatType.TEA_PDF)));
        assertTrue(fulfillable.select(null, format(FormatType.ADOBE_EPUB)));
        assertTrue(fulfillable.select(format(FormatType.ADOBE_EPUB), format(FormatType.ADOBE_PDF)));
    }
}
