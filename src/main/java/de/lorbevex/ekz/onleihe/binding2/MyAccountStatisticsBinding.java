/*
 * Declares the binding for a statistics list row. It holds a theme view model, a statistics item
 * and a public FrameLayout container, and its inflate methods build it from
 * list_item_my_account_statistics.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.lorbevex.ekz.onleihe.R;

public abstract class MyAccountStatisticsBinding extends ViewDataBinding {
    protected de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel account;
    protected de.lorbevex.ekz.onleihe.accounts.StatisticsItem statistics;
    /**
     * Public and final; the constructor sets it once from the view the subclass passes in.
     */
    public final android.widget.FrameLayout statisticsContainer;
    protected MyAccountStatisticsBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.FrameLayout statisticsContainer    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.statisticsContainer = statisticsContainer;
    }
    public abstract void setAccount(de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel account);

    public abstract void setStatistics(de.lorbevex.ekz.onleihe.accounts.StatisticsItem statistics);

    public static MyAccountStatisticsBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Passes DataBindingUtil's default component, so callers need not supply one.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static MyAccountStatisticsBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        // The cast holds only when this layout's binding is of this type; any other type throws
        // ClassCastException.
        return (MyAccountStatisticsBinding)ViewDataBinding.inflateInternal(inflater, R.layout.list_item_my_account_statistics, root, attachToRoot, bindingComponent);
    }
}
