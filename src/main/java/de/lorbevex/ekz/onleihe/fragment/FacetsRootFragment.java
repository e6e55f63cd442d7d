/*
 * Top page of the facets dialog: binds the manager's facet groups to a list and wires three
 * actions. Choosing a group that is a FacetGroupModel asks the parent FacetsDialog to show its
 * entries. The two buttons call cancel or commit on the manager and then dismiss the parent
 * dialog. The manager can arrive through newInstance or later through setFacetSource.
 * applyFacetSource pushes it into the binding whenever one exists, so the manager and the view can
 * appear in either order.
 */
package de.lorbevex.ekz.onleihe.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.View;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.binding2.FacetsBaseBinding;
import de.lorbevex.ekz.onleihe.view.DividerDecoration;
import de.lorbevex.ekz.onleihe.facets.FacetFilterManager;
import de.lorbevex.ekz.onleihe.facets.FacetGroupHolder;
import de.lorbevex.ekz.onleihe.facets.FacetGroupModel;

public class FacetsRootFragment extends ServiceBindingFragment<FacetsBaseBinding>
{

    public static FacetsRootFragment newInstance(Context context, FacetFilterManager facetSource)
    {
        FacetsRootFragment f = (FacetsRootFragment) instantiate(context, FacetsRootFragment.class.getName());
        f.facetSource = facetSource;
        return f;
    }

    private FacetFilterManager facetSource;

    public void setFacetSource(FacetFilterManager facetSource)
    {
        // May run before the view exists; in that case onBind applies the manager later.
        this.facetSource = facetSource;
        applyFacetSource();
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.fragment_facets_root;
    }

    @Override
    protected void onBind(FacetsBaseBinding binding, Bundle savedInstanceState)
    {
        super.onBind(binding, savedInstanceState);
        binding.facetsList.addItemDecoration(new DividerDecoration(ContextCompat.getDrawable(getContext(),
                R.drawable.result_list_divider)));
        // The submit button is wired to onCancelClicked and the navigation button to
        // onClearClicked.
        binding.setSubmitClickListener(this::onCancelClicked);
        binding.setNavigationClickListener(this::onClearClicked);
        binding.setFacetsAdapter(this::onFacetSelected);
        applyFacetSource();
    }

    private void onCancelClicked(View v)
    {
        // A null manager skips only the cancel call; the parent dialog is still dismissed.
        if (facetSource != null) {
            facetSource.cancel();
        }
        if (getParentFragment() instanceof DialogFragment) {
            ((DialogFragment) getParentFragment()).dismiss();
        }
    }

    private void onClearClicked(View v)
    {
        // A null manager skips only the commit call; the parent dialog is still dismissed.
        if (facetSource != null) {
            facetSource.commit();
        }
        if (getParentFragment() instanceof DialogFragment) {
            ((DialogFragment) getParentFragment()).dismiss();
        }
    }

    private void onFacetSelected(FacetGroupHolder holder)
    {
        // Other holder types are ignored, and so are selections when the parent is not a
        // FacetsDialog.
        if (holder instanceof FacetGroupModel) {
            if (getParentFragment() instanceof FacetsDialog) {
                ((FacetsDialog) getParentFragment()).showFacetEntries((FacetGroupModel) holder);
            }
        }
    }

    private void applyFacetSource()
    {
        FacetsBaseBinding binding = getBinding();
        if (binding != null) {
            binding.setFacetGroup(facetSource);
        }
    }

}
