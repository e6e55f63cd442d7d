/*
 * Shows a browse page driven by a BrowseViewModel and turns the model's link events into
 * navigation. The arguments pick the model: a serialized ForwardLink under "request" gives a
 * BrowseViewModel for that link, a "type" key gives a RecommendationViewModel, and neither key
 * gives a plain BrowseViewModel. The model is kept in a RetainedStateFragment child under
 * STATE_KEY, so a recreated fragment reuses it instead of building a new one. Each onCreate
 * re-registers the current fragment as the model's item and more listener. The link callbacks open
 * document details, search results or a deeper browse screen.
 */
package de.lorbevex.ekz.onleihe.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.activity.BrowseActivity;
import de.lorbevex.ekz.onleihe.activity.DocumentDetailsActivity;
import de.lorbevex.ekz.onleihe.activity.SearchResultActivity;
import de.lorbevex.ekz.onleihe.backend.ServiceLocator;
import de.lorbevex.ekz.onleihe.backend.Serialization;
import de.lorbevex.ekz.onleihe.backend.auth.LibraryAccounts;
import de.lorbevex.ekz.onleihe.backend.request.BrowseRequest;
import de.lorbevex.ekz.onleihe.backend.request.EnrichedForwardLinkRequest;
import de.lorbevex.ekz.onleihe.backend.request.SearchRequest;
import de.lorbevex.ekz.onleihe.binding2.FragmentBrowseBinding;
import de.lorbevex.ekz.onleihe.model.ForwardLink;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;
import de.lorbevex.ekz.onleihe.util.prefs.GoogleAnalyticsTracker;
import de.lorbevex.ekz.onleihe.util.prefs.TrackingEvent;
import de.lorbevex.ekz.onleihe.viewmodel.BrowseViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ForwardLinkView;
import de.lorbevex.ekz.onleihe.viewmodel.RecommendationViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.SectionFactory;

import java.lang.ref.WeakReference;

public class BrowseFragment
        extends BaseTabFragment
        implements ForwardLinkView.LinkListener,
                   ForwardLinkView.LinkClickListener {

    /**
     * Tag of the child state holder, for example
     * "de.lorbevex.ekz.onleihe.fragment.BrowseFragment$State", so each BrowseFragment finds its
     * own model.
     */
    private static final String STATE_KEY =
            BrowseFragment.class.getName() + "$State";
    private BrowseViewModel presenter;

    /**
     * Fragment.instantiate sets the bundle as the fragment's arguments, so a framework-recreated
     * fragment sees the same "request" or "type" keys in onCreate.
     */
    public static BrowseFragment newInstance(Context context,
                                             Bundle arguments) {
        return (BrowseFragment) Fragment.instantiate(
                context,
                BrowseFragment.class.getName(),
                arguments);
    }

    /**
     * The link is stored as Gson JSON under "request" and is parsed back with the same Gson in
     * onCreate; sectionName travels alongside it.
     */
    public static Bundle createArguments(
            ForwardLink forwardLink,
            String sectionName) {
        Bundle args = new Bundle(1);
        args.putString(
                "request",
                Serialization.getGson().toJson(forwardLink));
        args.putString("sectionName", sectionName);
        return args;
    }

    /**
     * onCreate only checks that the "type" key is present and never reads its value.
     */
    public static Bundle createRecommendationArguments() {
        Bundle args = new Bundle(1);
        args.putString(
                "type",
                BrowseRequest.BrowseEnum.Recommendation.toString());
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Context context = getActivity().getApplicationContext();
        // A model stored by an earlier instance of this fragment comes back from getState; null
        // means one must be built now.
        RetainedStateFragment stateFragment = RetainedStateFragment
                .getOrCreate(getChildFragmentManager(),
                             this.presenter,
                             STATE_KEY);
        this.presenter = (BrowseViewModel) stateFragment.getState();
        if (this.presenter == null) {
            PreferenceStore store = PreferenceStore.create(context);
            ServiceLocator locator = ServiceLocator.getInstance(context);
            SectionFactory.DefaultSectionFactory sectionFactory =
                    new SectionFactory.DefaultSectionFactory(context);
            Bundle args = getArguments();
            // "request" wins over "type" when both keys are present, because it is checked first.
            if (args != null && args.containsKey("request")) {
                String json = getArguments().getString("request");
                ForwardLink forwardLink =
                        Serialization.getGson().fromJson(json,
                                                         ForwardLink.class);
                String sectionName = getArguments().getString("sectionName");
                this.presenter = new BrowseViewModel(
                        context,
                        store,
                        locator,
                        sectionFactory,
                        new EnrichedForwardLinkRequest<BrowseRequest>(forwardLink),
                        sectionName,
                        LibraryAccounts.getInstance(context));
            } else if (args != null && args.containsKey("type")) {
                this.presenter = new RecommendationViewModel(
                        context,
                        store,
                        locator,
                        sectionFactory,
                        LibraryAccounts.getInstance(context));
            }

            // Fallback when the arguments are null or carry neither key.
            if (this.presenter == null) {
                this.presenter = new BrowseViewModel(
                        context,
                        store,
                        locator,
                        sectionFactory,
                        LibraryAccounts.getInstance(context));
            }
            // Stored so that later recreations take the branch above and skip building.
            stateFragment.setState(this.presenter);
        }
        if (this.presenter != null) {
            // Set on every onCreate, including for a retained model, so the model calls back into
            // the current fragment rather than a destroyed one. The WeakReference keeps the
            // fragment from being held alive through the model.
            this.presenter.setItemListener(new WeakReference<>(this));
            this.presenter.setMoreListener(new WeakReference<>(this));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        FragmentBrowseBinding
                binding = FragmentBrowseBinding.inflate(inflater,
                                                        container,
                                                        false);
        // A value of 1 is RecyclerView.TOUCH_SLOP_PAGING, the paging touch slop, in place of the
        // default slop.
        binding.recyclerView.setScrollingTouchSlop(1);
        // The layout gets two models: the browse model as the handler, and the shared
        // ThemeViewModel from the base class.
        binding.setHandler(presenter);
        binding.setViewModel(getViewModel());
        // Applies the bindings now, so the returned view already shows the bound values instead of
        // waiting for the next frame.
        binding.executePendingBindings();
        return binding.getRoot();
    }

    @Override
    public CharSequence getToolbarTitle() {
        // The title depends only on the model's runtime type: a RecommendationViewModel gives the
        // recommendations title, and anything else gives the browse title.
        if (this.presenter != null &&
            this.presenter instanceof RecommendationViewModel) {
            return getString(R.string.recommendations_toolbar_title);
        }
        return getString(R.string.browse_toolbar_title);
    }

    @Override
    public void onLinkActionDetailed(
            ForwardLink forwardLink,
            int index,
            String sectionName,
            int numberOfDocuments) {
        // The link is wrapped as a search request so the details screen can page through the
        // section, starting at index, out of numberOfDocuments documents.
        startActivity(DocumentDetailsActivity.createSearchIntent(
                getContext(),
                new EnrichedForwardLinkRequest<SearchRequest>(forwardLink),
                index,
                sectionName,
                numberOfDocuments));
    }

    @Override
    public void onLinkAction(final ForwardLink forwardLink) {
        startActivity(SearchResultActivity.createIntent(getContext(),
                                                        forwardLink));
    }

    @Override
    public void onLinkSelected(final ForwardLink forwardLink,
                               final String sectionName) {
        // A link whose view equals SECTION opens one browse level deeper in a new BrowseActivity
        // with the section name. Any other view, including null, is tracked as a browse search
        // titled by the section name and then opens the search results.
        if (ForwardLink.ViewType.SECTION.toString()
                .equals(forwardLink.view)) {
            startActivity(BrowseActivity.createIntent(getContext(),
                                                      forwardLink,
                                                      sectionName));
        } else {
            GoogleAnalyticsTracker.getInstance(getContext()).onEvent(
                    new TrackingEvent(TrackingEvent.EventType.START_BROWSE_SEARCH,
                                            TrackingEvent.EventParameter.TITLE,
                                            sectionName)
            );

            startActivity(SearchResultActivity.createIntent(getContext(),
                                                            forwardLink));
        }
    }
}
