/*
 * Holds the search row's label view together with the item and theme that SearchBinding reads when
 * binding. It also provides static inflation of the search layout.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.reader.items.ChapterHeaderItem;

public abstract class SearchBindingBase extends ViewDataBinding {
    public final TextView labelView;
    protected ChapterHeaderItem searchItem;
    protected ThemeViewModel imageItem;

    protected SearchBindingBase(Object _bindingComponent, View _root, int _localFieldCount
            , TextView labelView
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.labelView = labelView;
    }
    public static SearchBindingBase inflateSearch(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Uses DataBindingUtil's default component and delegates to the four-argument overload.
        return inflateSearch(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static SearchBindingBase inflateSearch(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        // Inflates R.layout.list_section_tea_reader_search via inflateInternal; the cast requires
        // that layout's binding to extend this class.
        return (SearchBindingBase)ViewDataBinding.inflateInternal(
                inflater, R.layout.list_section_tea_reader_search, root, attachToRoot, bindingComponent);
    }
}
