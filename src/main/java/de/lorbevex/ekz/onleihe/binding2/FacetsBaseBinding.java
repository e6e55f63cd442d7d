/*
 * Declares the common shape of the facets bindings: four view references fixed at construction,
 * the variables a subclass reads while binding, and abstract setters that store each variable. The
 * constructor links the dialog buttons and placeholder bindings to this one as contained bindings.
 * The list and toolbar are plain views with no binding of their own.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.view.View;

import de.lorbevex.ekz.onleihe.adapter.FacetsBinder.FacetsAdapter;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.facets.FacetFilterManager;

public abstract class FacetsBaseBinding extends ViewDataBinding {


    // views
    public final de.lorbevex.ekz.onleihe.binding2.AbstractPlayerControlsBinding dialogButtons;
    public final de.lorbevex.ekz.onleihe.binding2.DualButtonBinding placeholder;
    public final android.support.v7.widget.RecyclerView facetsList;
    public final android.support.v7.widget.Toolbar toolbar;
    // variables
    protected FacetsAdapter facetsAdapter;
    protected ThemeViewModel audioState;
    protected FacetFilterManager facetGroup;
    protected android.view.View.OnClickListener submitClickListener;
    protected android.view.View.OnClickListener navigationClickListener;

    protected FacetsBaseBinding(Object bindingComponent, View root, int localFieldCount
        , de.lorbevex.ekz.onleihe.binding2.AbstractPlayerControlsBinding dialogButtons
        , de.lorbevex.ekz.onleihe.binding2.DualButtonBinding placeholder
        , android.support.v7.widget.RecyclerView facetsList
        , android.support.v7.widget.Toolbar toolbar
    ) {
        super(bindingComponent, root, localFieldCount);
        this.dialogButtons = dialogButtons;
        // setContainedBinding makes the included binding a child of this one, so its rebind
        // requests go through this binding's pass.
        setContainedBinding(this.dialogButtons);
        this.placeholder = placeholder;
        setContainedBinding(this.placeholder);
        this.facetsList = facetsList;
        this.toolbar = toolbar;
    }
    /**
     * In FacetsFragmentBinding, each of these setters stores the value, ORs its own dirty bit and
     * requests a rebind.
     */
    public abstract void setFacetsAdapter(FacetsAdapter facetsAdapter);
    public abstract void setFacetGroup(FacetFilterManager facetGroup);
    public abstract void setSubmitClickListener(android.view.View.OnClickListener submitClickListener);
    public abstract void setNavigationClickListener(android.view.View.OnClickListener navigationClickListener);
}
