/*
 * Holds the title row's TextView and the SectionHeader that TitleBinding reads when it binds.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.viewmodel.SectionHeader;

public abstract class TitleBindingBase extends ViewDataBinding {
    public final TextView titleView;
    protected SectionHeader titleItem;

    protected TitleBindingBase(Object _bindingComponent, View _root, int _localFieldCount
            , TextView titleView
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.titleView = titleView;
    }
}
