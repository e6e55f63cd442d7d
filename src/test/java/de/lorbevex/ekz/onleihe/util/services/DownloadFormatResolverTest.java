package de.lorbevex.ekz.onleihe.util.services;

import de.lorbevex.ekz.onleihe.media.FormatTypes.FormatType;
import de.lorbevex.ekz.onleihe.model.local.DownloadFormat;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The format selectors decide which download path a title takes: the e-book download takes the
 * format of highest priority (TEA before Adobe), the external app and local fulfilment only an
 * Adobe one.
 */
public class DownloadFormatResolverTest {

    private static DownloadFormat format(FormatType type) {
        return new DownloadFormat(type.id, type);
    }

    @Test
    public void anySelectorTakesTheHighestPriority() {
        DownloadFormatResolver.FormatSelector any = DownloadFormatResolver.selectAny;
        assertTrue(any.select(null, format(FormatType.ADOBE_EPUB)));
        assertTrue(any.select(format(FormatType.ADOBE_EPUB), format(FormatType.TEA_EPUB)));
        assertFalse(any.select(format(FormatType.TEA_EPUB), format(FormatType.ADOBE_PDF)));
        assertFalse(any.select(null, new DownloadFormat("0", null)));
    }

    @Test
    public void fulfillableSelectorTakesOnlyAdobe() {
        DownloadFormatResolver.FormatSelector fulfillable = DownloadFormatResolver.selectFulfillable;
        assertFalse(fulfillable.select(null, format(FormatType.TEA_PDF)));
        assertTrue(fulfillable.select(null, format(FormatType.ADOBE_EPUB)));
        assertTrue(fulfillable.select(format(FormatType.ADOBE_EPUB), format(FormatType.ADOBE_PDF)));
    }
}
