package de.lorbevex.ekz.onleihe.viewmodel;

import de.lorbevex.ekz.onleihe.placeholder.Placeholder;

/**
 * Observable source of the placeholder describing a view model's current state.
 */
public interface StateProvider extends android.databinding.Observable {

    Placeholder getState();
}
