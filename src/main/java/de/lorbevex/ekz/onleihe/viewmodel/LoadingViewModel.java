package de.lorbevex.ekz.onleihe.viewmodel;

import android.content.Context;

public abstract class LoadingViewModel extends StateViewModel implements Loadable {

    private boolean loading;

    public LoadingViewModel(Context context) {
        super(context);
    }

    @Override
    public boolean isBusy() {
        return loading;
    }

    /**
     * Notifies only when the value actually changes.
     */
    protected void setLoading(boolean loading) {
        if(this.loading == loading)
            return;
        this.loading = loading;
        notifyPropertyChanged(144);
    }
}
