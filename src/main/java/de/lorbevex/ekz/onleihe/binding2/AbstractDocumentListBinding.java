/*
 * Base for a document list screen binding. It exposes the list view, the toolbar and two included
 * bindings, and keeps a theme model, a facet group model used as item handler, and a click
 * listener for subclasses to bind.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.facets.FacetGroupModel;

public abstract class AbstractDocumentListBinding extends ViewDataBinding {
    // views
    public final DualButtonBinding statusBinding;
    public final AbstractPlayerControlsBinding toolbarBinding;
    public final RecyclerView recyclerView;
    public final Toolbar toolbar;
    // variables
    protected ThemeViewModel info;
    protected FacetGroupModel itemHandler;
    protected View.OnClickListener clickListener;

    protected AbstractDocumentListBinding(Object bindingComponent, View root, int localFieldCount,
            DualButtonBinding statusBinding,
            AbstractPlayerControlsBinding toolbarBinding, RecyclerView recyclerView,
            Toolbar toolbar) {
        super(bindingComponent, root, localFieldCount);
        this.statusBinding = statusBinding;
        // Each included binding is registered as contained right after it is stored, so it rebinds
        // together with this one. The recycler view and toolbar are plain views and need no such
        // call.
        setContainedBinding(this.statusBinding);
        this.toolbarBinding = toolbarBinding;
        setContainedBinding(this.toolbarBinding);
        this.recyclerView = recyclerView;
        this.toolbar = toolbar;
    }

    public abstract void setItemHandler(FacetGroupModel viewModel);

    public abstract void setClickListener(View.OnClickListener clickListener);
}
