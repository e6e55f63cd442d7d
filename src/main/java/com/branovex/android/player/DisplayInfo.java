/*
 * Immutable snapshot of route and display state that RouteCallback compares with its last value
 * and hands to the player and to isDisplayAllowed.
 */
package com.branovex.android.player;

public class DisplayInfo {
    public final boolean remote;
    public final boolean secure;
    public final int displayCount;

    DisplayInfo(boolean remote, boolean secure, int numberOfDisplays) {
        this.remote = remote;
        this.secure = secure;
        this.displayCount = numberOfDisplays;
    }

    @Override
    public String toString() {
        return "DisplayInfo{" +
                "remote=" + remote +
                ", secure=" + secure +
                ", numberOfDisplays=" + displayCount +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DisplayInfo that = (DisplayInfo) o;

        if (remote != that.remote) return false;
        if (secure != that.secure) return false;
        return displayCount == that.displayCount;

    }

    @Override
    public int hashCode() {
        // A 31-multiplier hash over the same fields equals uses; remote true, secure false and 2
        // displays give (1*31+0)*31+2 = 963.
        int result = (remote ? 1 : 0);
        result = 31 * result + (secure ? 1 : 0);
        result = 31 * result + displayCount;
        return result;
    }
}
