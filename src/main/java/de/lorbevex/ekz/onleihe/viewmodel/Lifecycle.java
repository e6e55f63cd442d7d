package de.lorbevex.ekz.onleihe.viewmodel;

import android.databinding.Observable;
import android.os.Bundle;

/**
 * A view model that has a lifecycle similar to an Activity or Fragment.
 */
public interface Lifecycle extends Observable {

    /**
     * Called when the owning screen starts.
     */
    void start();

    void pause();

    void saveState(Bundle outState);

    void restoreState(Bundle savedState);
}
