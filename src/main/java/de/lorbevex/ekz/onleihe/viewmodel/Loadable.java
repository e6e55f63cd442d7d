/*
 * Observable object that reports whether it is currently busy working.
 */
package de.lorbevex.ekz.onleihe.viewmodel;

import android.databinding.Observable;

public interface Loadable extends Observable {
    boolean isBusy();
}
