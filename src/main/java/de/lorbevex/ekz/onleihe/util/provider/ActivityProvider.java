package de.lorbevex.ekz.onleihe.util.provider;

import android.support.v4.app.h;

public interface ActivityProvider {

    /**
     * Implementations decide which instance counts as frontmost, and whether one exists.
     */
    h getFrontmostActivity();
}
