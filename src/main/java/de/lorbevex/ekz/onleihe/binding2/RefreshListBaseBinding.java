/*
 * Abstract base for a list screen binding with header and placeholder includes, a recycler view
 * and a swipe-refresh layout. It holds four bound variables but declares setters only for
 * listViewModel and clickHandler, which the concrete binding implements. The views are supplied
 * once through the constructor.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import de.lorbevex.ekz.onleihe.viewmodel.SearchView2;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.audioplayer.AudioPlayerPresenter;

public abstract class RefreshListBaseBinding extends ViewDataBinding {

    public final ClickableListBinding header;

    public final DualButtonBinding placeholder;

    public final RecyclerView recycler;

    public final SwipeRefreshLayout refresh;

    protected SearchView2 listViewModel;

    protected View.OnClickListener clickHandler;

    /**
     * No setter is declared here for this field or for adapter.
     */
    protected ThemeViewModel viewModel;

    protected AudioPlayerPresenter adapter;

    protected RefreshListBaseBinding(Object _bindingComponent, View _root, int _localFieldCount,
            ClickableListBinding header, DualButtonBinding placeholder, RecyclerView recycler,
            SwipeRefreshLayout refresh) {
        super(_bindingComponent, _root, _localFieldCount);
        this.header = header;
        // Both included bindings are linked to this one as contained bindings, header before
        // placeholder.
        setContainedBinding(this.header);
        this.placeholder = placeholder;
        setContainedBinding(this.placeholder);
        this.recycler = recycler;
        this.refresh = refresh;
    }

    public abstract void setListViewModel(SearchView2 listViewModel);

    public abstract void setClickHandler(View.OnClickListener clickHandler);

}
