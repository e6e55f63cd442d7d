/*
 * Hosts the facet filter UI for a search as a non-cancelable dialog whose content is a stack of
 * child fragments. FacetsRootFragment lists the groups, and showFacetEntries pushes a
 * FacetEntriesFragment for one group. The filter manager is held by a retained child state
 * fragment; if it yields none, the dialog closes. Back presses, from the dialog or from the
 * entries toolbar, go through onBackPressed. That method leaves an entries page after letting it
 * commit, or dismisses the dialog when the root page is showing.
 */
package de.lorbevex.ekz.onleihe.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.util.prefs.GoogleAnalyticsTracker;
import de.lorbevex.ekz.onleihe.util.prefs.TrackingEvent;
import de.lorbevex.ekz.onleihe.facets.FacetFilterManager;
import de.lorbevex.ekz.onleihe.facets.FacetGroupModel;

/**
 * The {@code FacetsDialog} is a {@link DialogFragment} for handling the facets (filters) of
 * a search.
 */
public class FacetsDialog extends DialogFragment
{

    /**
     * Creates a new instance of an {@code FacetsDialog} with the given state.
     * @param context the context of the application for instantiating the fragment
     * @param facetSource the source of facets
     * @return a new instance of {@code FacetsDialog}
     */
    public static FacetsDialog newInstance(Context context, FacetFilterManager facetSource)
    {
        FacetsDialog f = (FacetsDialog) instantiate(context, FacetsDialog.class.getName());
        // Set on the field directly; onCreate then passes it through the retained state fragment.
        f.facetSource = facetSource;
        return f;
    }

    private FacetFilterManager facetSource;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.AppTheme_Dialog_FixedSize);
        // With cancelable off, the default back handling does not close the dialog; back is
        // instead routed through the Dialog built in onCreateDialog.
        setCancelable(false);
        RetainedStateFragment stateFragment = RetainedStateFragment
                .getOrCreate(getChildFragmentManager(), facetSource, "stateFragment");
        this.facetSource = (FacetFilterManager) stateFragment.getState();
        // If neither newInstance nor the retained state supplied a manager, there is nothing to
        // filter and the dialog closes.
        if (this.facetSource == null) {
            dismiss();
            return;
        }
        // Looked up by tag so that after recreation the root page is not added twice; a found one
        // only receives the current manager.
        FacetsRootFragment rootFragment = (FacetsRootFragment) getChildFragmentManager()
                .findFragmentByTag("facetsList");
        if (rootFragment == null) {
            rootFragment = FacetsRootFragment.newInstance(getContext(), facetSource);
            getChildFragmentManager()
                    .beginTransaction()
                    .add(R.id.flFacetsDialogContainer, rootFragment, "facetsList")
                    .commit();
        } else {
            rootFragment.setFacetSource(facetSource);
        }
        // Logs a show-filter event every time onCreate runs past the manager check, recreation
        // included.
        GoogleAnalyticsTracker.getInstance(getContext())
                .onEvent(new TrackingEvent(TrackingEvent.EventType.SHOW_FILTER));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed()
            {
                // The back key goes to the fragment's own navigation instead of Dialog's default.
                FacetsDialog.this.onBackPressed();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.dialog_facets, container, false);
    }

    void onBackPressed()
    {
        FragmentManager fm = getChildFragmentManager();
        // Back stack entries exist only while an entries page pushed by showFacetEntries is on
        // top.
        if (fm.getBackStackEntryCount() > 0) {
            Fragment f = fm.findFragmentById(R.id.flFacetsDialogContainer);
            if (f instanceof FacetEntriesFragment) {
                ((FacetEntriesFragment) f).onBackPressed();
            }
            fm.popBackStack();
        } else {
            dismiss();
        }
    }

    void showFacetEntries(FacetGroupModel facets)
    {
        FacetEntriesFragment f = FacetEntriesFragment.newInstance(getContext(), facets);
        // replace with addToBackStack(null) lets a later popBackStack bring the root list back.
        // The four animations cover enter and exit, then the reverse pair used on pop.
        getChildFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_from_right,
                        R.anim.slide_out_to_left,
                        R.anim.slide_in_from_left,
                        R.anim.slide_out_to_right)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.flFacetsDialogContainer, f, "facetEntries")
                .addToBackStack(null).commit();
    }
}
