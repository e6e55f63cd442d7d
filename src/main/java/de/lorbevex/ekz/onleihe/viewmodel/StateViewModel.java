/*
 * Adds a placeholder state to the base view model, starting at NullPlaceholder.EMPTY. setState
 * compares by reference and notifies BR.placeholder only when a different instance is set.
 * resetState goes through the same path, so resetting twice notifies once.
 */
package de.lorbevex.ekz.onleihe.viewmodel;

import android.content.Context;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.placeholder.NullPlaceholder;
import de.lorbevex.ekz.onleihe.placeholder.Placeholder;

public class StateViewModel extends BaseViewModel implements StateProvider {

    private Placeholder state = NullPlaceholder.EMPTY;

    public StateViewModel(Context context) {
        super(context);
    }

    @Override
    public Placeholder getState() {
        return this.state;
    }

    protected void setState(Placeholder state) {
        if (this.state == state) return;
        this.state = state;
        this.notifyPropertyChanged(BR.placeholder);
    }

    protected void resetState() {
        this.setState(NullPlaceholder.EMPTY);
    }
}
