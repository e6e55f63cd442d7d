/*
 * Checks TeaReader's font size bounds on an opened sample book, and how BorderSize maps raw
 * values: 0 gives NARROW and an unknown value such as 42 gives NORMAL.
 */
package de.lorbevex.ekz.onleihe.reader.items;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static de.lorbevex.ekz.onleihe.reader.items.TeaReaderTestBooks.copy;
import static de.lorbevex.ekz.onleihe.reader.items.TeaReaderTestBooks.open;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TeaReaderRulesTest {

    @Test
    public void fontSizeStaysBetween10And400() throws Exception {
        // TeaReader.getInstance() is only available once a reader has been opened on a book.
        open("rules1", copy("sample.epub"));
        TeaReader reader = TeaReader.getInstance();
        reader.setFontSize(400);
        reader.increaseFontSize();
        assertEquals(400, reader.getFontSize());
        // A size below 10 is refused rather than raised to 10, so 5 leaves the size at 400.
        reader.setFontSize(5);
        assertEquals(400, reader.getFontSize());
    }

    @Test
    public void unknownBorderValuesReadAsNormal() {
        assertEquals(TeaReader.BorderSize.NARROW, TeaReader.BorderSize.fromValue(0));
        assertEquals(TeaReader.BorderSize.NORMAL, TeaReader.BorderSize.fromValue(42));
    }
}
