/*
 * Small text helpers: null-tolerant toString, a duration formatter that uses the player's unit
 * strings in its long style, and a whitespace trim for any CharSequence.
 */
package de.lorbevex.ekz.onleihe.util;

import android.content.Context;

import de.lorbevex.ekz.onleihe.R;

public class StringUtils {

    public static String toStringOrNull(CharSequence value) {
        return value != null ? value.toString() : null;
    }

    /**
     * Splits ms into whole hours, minutes and seconds, truncating leftover milliseconds. Minutes
     * and seconds are zero-padded to two digits, and hours appear only when non-zero. Example:
     * 3725000 ms gives 3725 s, so 5 s, 62 min, 1 h and 2 min, and the compact style prints
     * "1:02:05". 65000 ms prints "01:05".
     */
    public static String formatDuration(Context ctx, long ms, boolean bigStyle) {
        StringBuilder stringBuilder = new StringBuilder();
        long total_secs = ms / 1000;
        int seconds = (int) (total_secs % 60);
        int minutes = (int) (total_secs / 60);
        int hours = minutes / 60;
        if(hours>0){
            minutes = minutes - (hours * 60);
        }
        if (hours > 0) {
            if (bigStyle) {
                stringBuilder.append(hours)
                        .append(" ")
                        .append(ctx.getString(R.string.player_hours))
                        .append(" ");
            } else {
                stringBuilder.append(hours)
                        .append(":");
            }
        }
        if (minutes < 10) {
            stringBuilder.append("0");
        }
        if (bigStyle) {
            stringBuilder.append(minutes)
                    .append(" ")
                    .append(ctx.getString(R.string.player_minutes))
                    .append(" ");
        } else {
            stringBuilder.append(minutes)
                    .append(":");
        }
        if (seconds < 10) {
            stringBuilder.append("0");
        }
        stringBuilder.append(seconds);
        if (bigStyle) {
            stringBuilder.append(" ").append(ctx.getString(R.string.player_seconds));
        }
        return stringBuilder.toString();
    }

    /**
     * Same rule as String.trim but uses Character.isWhitespace and keeps the CharSequence type.
     * For "  ab " st stops at 2 and len drops to 4, giving "ab"; an all-whitespace input ends with
     * st equal to len and gives an empty sequence.
     */
    public static CharSequence trim(CharSequence s) {
        int len = s.length();
        int st = 0;
        while ((st < len) && (Character.isWhitespace(s.charAt(st)))) {
            st++;
        }
        while ((st < len) && (Character.isWhitespace(s.charAt(len - 1)))) {
            len--;
        }
        return s.subSequence(st, len);
    }
}
