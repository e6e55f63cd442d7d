/*
 * Turns durations, byte counts and bit rates into short display strings, and joins strings with a
 * separator; every method is static and independent.
 */
package com.branovex.util;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Formatter;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * A set of formatting utility methods.
 */
public class FormatUtils {

    /**
     * The conversion to seconds truncates: 90500 milliseconds become 90 seconds, which formats as
     * "01:30".
     */
    public static String formatDuration(long duration, TimeUnit unit) {
        return formatSeconds(TimeUnit.SECONDS.convert(duration, unit), false);
    }

    /**
     * A negative value gets a leading "-" and is then formatted as positive. For example, 3725
     * gives hh 1, mm 2, ss 5 and so "01:02:05". 125 without forceHours gives "02:05". Hours never
     * wrap, and digits follow the default locale.
     */
    public static String formatSeconds(long seconds, boolean forceHours) {
        StringBuilder builder = new StringBuilder();
        Formatter formatter = new Formatter(builder, Locale.getDefault());
        if (seconds < 0) {
            builder.append("-");
            seconds = Math.abs(seconds);
        }
        long mm = (seconds / 60) % 60;
        long ss = seconds % 60;
        long hh = seconds / 3600;
        if (forceHours || hh > 0) {
            return formatter.format("%02d:%02d:%02d", hh, mm, ss).toString();
        } else {
            return formatter.format("%02d:%02d", mm, ss).toString();
        }
    }

    /**
     * Uses steps of 1024. For example, 1536 becomes 1.5 and prints "1.5 KB", and 5242880 becomes
     * 5120 KB and then "5 MB". Values below 1024, negatives included, print as whole "bytes".
     */
    public static String formatBytes(long bytes) {
        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        if (bytes >= 1024) {
            float f = bytes / 1024f;

            if (f >= 1024 * 1024) {
                f = f / 1024 / 1024;
                return decimalFormat.format(f) + " GB";
            } else if (f >= 1024 ){
                return decimalFormat.format(f / 1024) + " MB";
            } else {
                return decimalFormat.format(f) + " KB";
            }
        } else {
            DecimalFormat easyFormat = new DecimalFormat("#");
            return easyFormat.format(bytes) + " bytes";
        }
    }

    public static String formatBitrate(int bitrate) {
        return formatBitsPerSecond(bitrate);
    }

    /**
     * Uses steps of 1000 and one decimal place. For example, 1500 gives "1.5 Kbps" and 2500000
     * gives "2.5 Mbps". Locale.US keeps the decimal point a dot.
     */
    public static String formatBitsPerSecond(long bitrate) {
        if (bitrate < 1000) {
            return bitrate + " bps";
        } else {
            float kb = bitrate / 1000f;
            if (kb < 1000) {
                return String.format(Locale.US, "%.1f Kbps", kb);
            } else {
                float mb = (kb / 1000f);
                return String.format(Locale.US, "%.1f Mbps", mb);
            }
        }
    }

    /**
     * The separator goes only between items, counted against size(), so an empty collection gives
     * "". Item order follows the collection's iterator.
     */
    public static String join(Collection<String> languages, String joinWith) {
        StringBuilder sb = new StringBuilder();
        int count = 0;
        int size = languages.size();
        for (String c : languages) {
            sb.append(c);
            if (++count < size) {
                sb.append(joinWith);
            }
        }
        return sb.toString();
    }
}
