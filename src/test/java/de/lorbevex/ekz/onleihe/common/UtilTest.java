/*
 * Checks four helpers of Util against fixed inputs: turning a period string into display text,
 * formatting milliseconds as a player time, expanding short colour codes to six hex digits, and
 * reporting a stream copy that fails. Each test calls the helper directly and compares its result.
 */
package de.lorbevex.ekz.onleihe.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** The rules behind what the old screens show: lending periods, player times, library colours. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void aLendingPeriodInDaysIsShownWithItsUnit() {
        // The activity is only built, not set up, because decodeLendingPeriod needs it just as a
        // context for its resources.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // "P14D" has the ISO-8601 duration form, and the number of days is shown followed by the
        // unit.
        assertEquals("14 Tage", Util.decodeLendingPeriod(activity, "P14D"));
        // only day periods are shown
        assertEquals("", Util.decodeLendingPeriod(activity, "P2W"));
    }

    @Test
    public void playerTimesShowHoursOnlyWhenThereAreAny() {
        // 63000 ms is 63 s, which is 1 min 3 s, so no hour field appears and the seconds are
        // padded to two digits.
        assertEquals("1:03", Util.millisToString(63000));
        // 3723000 ms is 3723 s, which is 1 h 2 min 3 s, so minutes and seconds both get two digits
        // once an hour is present.
        assertEquals("1:02:03", Util.millisToString(3723000));
        // A negative time keeps its sign in front of the minutes.
        assertEquals("-0:30", Util.millisToString(-30000));
    }

    @Test
    public void libraryColoursAreCompletedToSixDigits() {
        // Each of the three digits is doubled.
        assertEquals("aabbcc", Util.sanitizeColor("#abc"));
        // Four digits are padded with zeros on the right to six.
        assertEquals("123400", Util.sanitizeColor("#1234"));
    }

    @Test
    public void aStreamCopyThatBreaksOffReportsIt() {
        // The stream throws on its first read, so the copy fails before any byte is written.
        InputStream dropped = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("connection reset");
            }
        };
        // The failure comes back as a false result and does not escape as an exception.
        assertFalse(Util.copyStream(dropped, new ByteArrayOutputStream()));
    }
}
