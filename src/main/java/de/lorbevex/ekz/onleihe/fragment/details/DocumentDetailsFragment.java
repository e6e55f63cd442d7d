/*
 * Shows one document's details as a collapsing header with a cover image and two tabs, overview
 * and info, and builds the view model that both tabs share. newInstance creates the fragment
 * together with a DocumentDetailsViewModel built from the stored current library and the search
 * service. onCreate hands that model to RetainedStateFragment.getOrCreate under STATE_KEY, keeps
 * the state it returns, and sets the hosting activity as the model's stop listener. onBind then
 * wires the layout to the model, the child fragment manager, the tab strip and the back button,
 * and cross-fades two layered back icons as the app bar collapses. The nested pager adapter
 * creates the two tab fragments from the same model.
 */
package de.lorbevex.ekz.onleihe.fragment.details;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.activity.DocumentDetailsActivity;
import de.lorbevex.ekz.onleihe.activity.ImageZoomActivity;
import de.lorbevex.ekz.onleihe.backend.ServiceLocator;
import de.lorbevex.ekz.onleihe.binding2.TabbedDetailBinding;
import de.lorbevex.ekz.onleihe.fragment.RetainedStateFragment;
import de.lorbevex.ekz.onleihe.fragment.ServiceBindingFragment;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;
import de.lorbevex.ekz.onleihe.viewmodel.DocumentDetailsViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.SearchEntryViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.SearchView2;

import java.lang.ref.WeakReference;

/**
 * The details fragment
 */
public class DocumentDetailsFragment
                extends ServiceBindingFragment<TabbedDetailBinding> {

    /**
     * A key to store the state of the fragment.
     */
    private static final String STATE_KEY = DocumentDetailsFragment.class
                    .getName()
                    + "$State";

    /**
     * Internal view model to save state.
     */
    public DocumentDetailsViewModel model;

    /**
     * The model is assigned straight to the field and is not put into the arguments, so only the
     * position is stored in the Bundle; a fragment recreated by the system starts with a null
     * model and depends on what onCreate gets back from the retained state.
     */
    public static DocumentDetailsFragment newInstance(final Context context,
                                                      final SearchView2 searchView,
                                                      final SearchEntryViewModel document,
                                                      final int position) {
        final Bundle args = new Bundle(1);
        args.putInt("position",
                    position);
        final DocumentDetailsFragment df = (DocumentDetailsFragment) instantiate(context,
                                                       DocumentDetailsFragment.class
                                                                       .getName(),
                                                       args);
        // If no current library object comes back, cid and lid are both passed to the model as
        // null.
        final CurrentLibrary currentLibrary = PreferenceStore.create(context)
                        .getObject("currentLibrary",
                                   CurrentLibrary.class);
        final String cid = currentLibrary != null ? currentLibrary.cid : null;
        final String lid = currentLibrary != null ? currentLibrary.lid : null;
        // The model receives the application context rather than the caller's context, so it keeps
        // no reference to an activity passed in here.
        df.model = new DocumentDetailsViewModel(context.getApplicationContext(),
                                                searchView,
                                                position,
                                                document,
                                                ServiceLocator.getInstance(context).getSearchService(),
                                                cid,
                                                lid);
        return df;
    }

    /**
     * @return the document
     */
    public SearchEntryViewModel getDocument() {
        // Returns null while no model is set, for example on a recreated fragment before onCreate
        // has run.
        return model != null ? model.getEntryHolder() : null;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getOrCreate receives the current field and STATE_KEY within the child fragment manager,
        // and its state replaces the field; this is how a recreated fragment without a model gets
        // one back. It must happen before onCreateView, because onBind reads the model.
        this.model = RetainedStateFragment
                        .getOrCreate(getChildFragmentManager(),
                                     this.model,
                                     STATE_KEY)
                        .getState();
        if (this.model != null) {
            // The host must be a DocumentDetailsActivity or the cast throws; the WeakReference
            // lets the model reach the activity without holding it strongly.
            this.model.stopListener = new WeakReference<>((DocumentDetailsActivity) getActivity());
        }
    }

    @Override
    protected void onBind(final TabbedDetailBinding binding,
                          final Bundle savedInstanceState) {
        super.onBind(binding,
                     savedInstanceState);
        // All bindings are skipped when the fragment has no activity, because the click handlers
        // and the drawables need it.
        final Activity activity = getActivity();
        if (activity != null) {
            binding.setDetails(model);
            binding.setCoverClickListener(v -> openImageZoom(activity, binding, v));
            // The tabs are hosted through the child fragment manager, so the tab fragments belong
            // to this fragment rather than to the activity.
            binding.setFragment(getChildFragmentManager());
            // setupWithViewPager takes the tab labels from the pager adapter's getPageTitle.
            binding.tabLayout.setupWithViewPager(binding.viewPager);
            binding.setNavigationClickListener(v -> onBackClick(activity, v));
            if ((binding.toolbar != null) && (binding.appBarLayout != null)) {
                final Drawable backgroundDrawable = android.support.v4.content.ContextCompat.getDrawable(activity,
                                                                                     R.drawable.ic_nd_back_circle);
                final Drawable foregroundDrawable = android.support.v4.content.ContextCompat.getDrawable(activity,
                                                                                     R.drawable.ic_nb_back);
                // Layer 0 is the circle background and layer 1 the plain arrow;
                // onToolbarOffsetChanged addresses them by these indices.
                final LayerDrawable toolbarDrawable = new LayerDrawable(new Drawable[] {
                    backgroundDrawable,
                    foregroundDrawable
                });
                binding.toolbar
                                .setNavigationIcon(toolbarDrawable);
                // The listener captures this LayerDrawable, so each offset change updates the icon
                // that was set on the toolbar just above.
                binding.appBarLayout
                                .addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (layout, offset) -> onToolbarOffsetChanged(toolbarDrawable, layout, offset));
            }
        }
    }

    /**
     * Opens the image zoom activity.
     *
     * @param activity
     *            the activity
     * @param binding
     *            the binding holding the cover image
     * @param v
     *            the view
     */
    private void openImageZoom(final Activity activity, final TabbedDetailBinding binding, final View v) {
        // The local name shadows the field: it is the entry view model taken from this.model,
        // whose MobileSearchEntry is passed to ImageZoomActivity along with the cover image view.
        final SearchEntryViewModel model = this.model.getEntryHolder();
        final MobileSearchEntry entry = model
                        .getEntry();
        ImageZoomActivity.start(activity,
                                entry,
                                binding.coverImage);
    }

    /**
     * Handles the back-press-event.
     *
     * @param activity
     *            the {@link Activity}
     * @param v
     *            the emitting {@link View}.
     */
    private static void onBackClick(final Activity activity, final View v) {
        // Toolbar navigation closes the whole activity rather than popping a back stack entry.
        activity
                        .finish();
    }


    /**
     * Performs the cross-fading of the toolbar-back-icons depending on the
     * offset while scrolling.
     *
     * @param toolbarDrawable
     *            the {@link LayerDrawable}
     * @param layout
     *            the {@link AppBarLayout}.
     * @param offset
     *            the current offset.
     */
    private static void onToolbarOffsetChanged(
                                               final LayerDrawable toolbarDrawable,
                                               final AppBarLayout layout,
                                               final int offset) {
        // The app bar offset is zero when expanded and negative while collapsing, so its absolute
        // value over the total range gives a ratio from 0 to 1, which is raised to the 16th power;
        // the circle therefore stays nearly opaque until the bar is almost collapsed. With a range
        // of 200, offset -100 gives 0.5^16 ≈ 0.000015 and alphas 254 and 0, offset -190 gives
        // 0.95^16 ≈ 0.44 and alphas 142 and 112, and offset -200 gives alphas 0 and 255.
        final double n = 16;
        final double x = Math
                        .abs(offset);
        final double l = layout
                        .getTotalScrollRange();
        final double f = Math
                        .pow(x / l,
                             n);
        toolbarDrawable.getDrawable(0).setAlpha((int) ((1 - f) * 0xFF));
        toolbarDrawable.getDrawable(1).setAlpha((int) ((f) * 0xFF));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_document_details;
    }

    /**
     * The adapter class for the tab views.
     */
    public static class DocumentDetailsPagerAdapter
                    extends android.support.v4.app.FragmentStatePagerAdapter {
        /**
         * The context used to create the tabs.
         */
        private Context mContext;

        /**
         * The document details view model.
         */
        private DocumentDetailsViewModel model;

        /**
         * Attaches this adapter to the given {@link ViewPager}
         *
         * @param pager
         *            the pager to link to.
         * @param document
         *            the document view model.
         * @param fragmentManager
         *            the fragment manager to be used for all contained
         *            fragments.
         */
        public static void attach(final ViewPager pager,
                                  final DocumentDetailsViewModel document,
                                  final FragmentManager fragmentManager) {
            // The adapter is built from the pager's own context, which is then used for the tab
            // titles and the tab fragments.
            pager.setAdapter(new DocumentDetailsPagerAdapter(pager.getContext(),
                                                             fragmentManager,
                                                             document));
        }

        /**
         * Creates the details adapter.
         *
         * @param context
         *            the {@link Context}
         * @param fm
         *            the {@link FragmentManager}.
         * @param model
         *            the {@link DocumentDetailsViewModel}
         */
        public DocumentDetailsPagerAdapter(final Context context,
                                           final FragmentManager fm,
                                           final DocumentDetailsViewModel model) {
            super(fm);
            this.mContext = context;
            this.model = model;
        }

        @Override
        public Fragment getItem(final int position) {
            // Positions other than 0 and 1 yield null; getCount keeps the pager from asking for
            // them.
            Fragment f = null;
            switch (position) {
            case 0:
                // Both tabs receive the same DocumentDetailsViewModel instance, so they read one
                // shared state.
                f = DocumentOverviewFragment.newInstance(mContext,
                                                         model);
                break;
            case 1:
                f = DocumentInfoFragment.newInstance(mContext,
                                                     model);
                break;
            default:
                break;
            }
            return f;
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            CharSequence result;
            switch (position) {
            case 0:
                result = mContext.getText(R.string.document_details_overview_title);
                break;
            case 1:
                result = mContext.getText(R.string.document_details_info_title);
                break;
            default:
                // Falls back to the PagerAdapter default, which returns null.
                result = super.getPageTitle(position);
            }
            return result;
        }

        @Override
        public int getCount() {
            // Must match the cases handled in getItem and getPageTitle.
            return 2;
        }

        @Override
        public Parcelable saveState() {
            // Returning null means nothing about the tab fragments is saved through the pager, so
            // after a restore the pager builds fresh tabs through getItem.
            return null;
        }
    }
}
