/*
 * Shows the entries of one facet group as a list inside the facets dialog. The toolbar's up arrow
 * is tinted, and pressing it hands navigation back to the parent FacetsDialog. The group comes in
 * through newInstance and is then kept in a RetainedStateFragment under a fixed key, from which
 * onCreate reads it back. When the user goes back, onBackPressed unbinds the group from the list
 * and commits its pending changes.
 */
package de.lorbevex.ekz.onleihe.fragment;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.content.res.AppCompatResources;
import android.view.View;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.binding2.AbstractDocumentListBinding;
import de.lorbevex.ekz.onleihe.view.DividerDecoration;
import de.lorbevex.ekz.onleihe.facets.FacetGroupModel;

public class FacetEntriesFragment extends ServiceBindingFragment<AbstractDocumentListBinding>
{

    public static FacetEntriesFragment newInstance(Context context, FacetGroupModel facets)
    {
        // instantiate uses the no-argument constructor; the group is set on the field directly
        // rather than passed through arguments.
        FacetEntriesFragment f = (FacetEntriesFragment) instantiate(context, FacetEntriesFragment.class.getName());
        f.facets = facets;
        return f;
    }

    /**
     * For example "de.lorbevex.ekz.onleihe.fragment.FacetEntriesFragment$State".
     */
    private static final String stateKey = FacetEntriesFragment.class.getName() + '$' + "State";
    private FacetGroupModel facets;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The child state fragment is looked up or created with the current facets. The field then
        // takes whatever state that fragment holds.
        RetainedStateFragment stateFragment = RetainedStateFragment.getOrCreate(
                getChildFragmentManager(), facets, stateKey);
        this.facets = (FacetGroupModel) stateFragment.getState();
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.fragment_facet_group;
    }

    @Override
    protected void onBind(AbstractDocumentListBinding binding, Bundle savedInstanceState)
    {
        super.onBind(binding, savedInstanceState);
        binding.recyclerView.addItemDecoration(new DividerDecoration(ContextCompat.getDrawable(getContext(),
                R.drawable.result_list_divider)));
        // tint the up indicator of the dialog theme
        TypedArray a = getContext().getTheme().obtainStyledAttributes(
                R.style.AppTheme_Dialog_FixedSize, new int[]{R.attr.homeAsUpIndicator});
        try {
            // An id of 0 means the dialog style sets no up indicator, so the toolbar icon is left
            // alone.
            int res = a.getResourceId(0, 0);
            if (res != 0) {
                Drawable drawable = AppCompatResources.getDrawable(getContext(), res);
                if (drawable != null) {
                    Drawable iconToTint = DrawableCompat.wrap(drawable);
                    // mutate makes the tint apply only to this drawable instead of to state shared
                    // with other uses of the same resource.
                    iconToTint.mutate();
                    DrawableCompat.setTint(iconToTint,
                            ContextCompat.getColor(getContext(), R.color.textColor_darkGrey));
                    binding.toolbar.setNavigationIcon(iconToTint);
                }
            }
        } finally {
            // A TypedArray must be recycled; doing it in finally covers the case where loading the
            // drawable throws.
            a.recycle();
        }
        binding.setClickListener(this::onBackClicked);
        binding.setItemHandler(facets);
    }

    private void onBackClicked(View v)
    {
        // Back navigation goes to the dialog, which calls onBackPressed here and then pops this
        // page.
        Fragment f = getParentFragment();
        if (f instanceof FacetsDialog) {
            ((FacetsDialog) f).onBackPressed();
        }
    }

    @Override
    public void onDestroyView()
    {
        AbstractDocumentListBinding binding = getBinding();
        if (binding != null) {
            // Detaches the adapter from the RecyclerView before the view is torn down.
            binding.recyclerView.setAdapter(null);
        }
        super.onDestroyView();
    }

    void onBackPressed()
    {
        AbstractDocumentListBinding binding = getBinding();
        if (binding != null) {
            // Removing the handler and flushing pending bindings unbinds the group from the list
            // at once, before commitPending changes it.
            binding.setItemHandler(null);
            binding.executePendingBindings();
        }
        // Called by FacetsDialog just before it pops the back stack; facets must be set by then.
        facets.commitPending();
    }
}
