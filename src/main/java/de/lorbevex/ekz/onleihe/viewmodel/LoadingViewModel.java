/*
 * State view model that exposes a loading flag through isBusy(). setLoading ignores repeated
 * values and notifies BR.loading only on a real change.
 */
package de.lorbevex.ekz.onleihe.viewmodel;

import android.content.Context;

import de.lorbevex.ekz.onleihe.BR;

public abstract class LoadingViewModel extends StateViewModel implements Loadable {

    private boolean loading;

    public LoadingViewModel(Context context) {
        super(context);
    }

    @Override
    public boolean isBusy() {
        return loading;
    }

    protected void setLoading(boolean loading) {
        if(this.loading == loading)
            return;
        this.loading = loading;
        notifyPropertyChanged(BR.loading);
    }
}
