/*
 * Shows search results as a pager of tabs, one ResultListFragment per tab of a
 * SearchTabsViewModel, and mirrors those tabs into the base class's tab layout. The view model
 * lives in a retained child state fragment; only when none is retained is it built in onCreate
 * from the arguments. The static helpers fill those arguments with one key each: a topic ordinal,
 * a media filter list or a forward link as JSON. Property changes from the view model refresh the
 * pager and tab labels or the toolbar title; the callback is registered when the view is created
 * and removed when it is destroyed.
 */
package de.lorbevex.ekz.onleihe.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.backend.Serialization;
import de.lorbevex.ekz.onleihe.backend.request.SearchRequest;
import de.lorbevex.ekz.onleihe.binding.TextViewBindings;
import de.lorbevex.ekz.onleihe.binding.WeakPropertyChangedCallback;
import de.lorbevex.ekz.onleihe.binding2.SearchResultBinding;
import de.lorbevex.ekz.onleihe.model.ForwardLink;
import de.lorbevex.ekz.onleihe.viewmodel.SearchTabsViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.SearchView2;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

import java.util.ArrayList;
import java.util.List;

public class SearchResultsFragment
        extends BaseTabFragment {

    private final static String stateTag = SearchResultsFragment.class.getName()+"$State";

    private SearchTabsViewModel model;

    private SearchResultBinding binding;
    private ResultsPagerAdapter adapter;
    private WeakPropertyChangedCallback<SearchResultsFragment, SearchTabsViewModel> propertyCallback;

    public static SearchResultsFragment newInstance(Context context, Bundle args) {
        // Fragment.instantiate uses the no-arg constructor and attaches args, so the same
        // arguments are there when the system recreates the fragment.
        return (SearchResultsFragment) Fragment.instantiate(context, SearchResultsFragment.class.getName(), args);
    }

    public static SearchResultsFragment newInstanceForTopic(Context context, SearchRequest.TopicEnum topic) {
        Bundle arguments = topicArguments(topic);
        return newInstance(context, arguments);
    }

    public static SearchResultsFragment newOnDeviceInstance(Context context) {
        return newInstanceForTopic(context, SearchRequest.TopicEnum.OnDevice);
    }

    public static Bundle emptyArguments() {
        // The bundle holds no keys, so onCreate takes its last branch and searches with a default
        // SearchRequest.
        return new Bundle(1);
    }

    public static Bundle mediaFilterArguments(ArrayList<String> mediaFilter) {
        Bundle arguments = new Bundle(1);
        arguments.putStringArrayList("mediafilter", mediaFilter);
        return arguments;
    }

    public static Bundle topicArguments(SearchRequest.TopicEnum topic) {
        Bundle arguments = new Bundle(1);
        // The topic is stored as its ordinal and turned back with values()[ordinal] in onCreate;
        // for example ordinal 2 maps to the third constant, so the two must use the same enum
        // order.
        arguments.putInt("topic", topic.ordinal());
        return arguments;
    }

    public static Bundle requestArguments(ForwardLink request) {
        Bundle arguments = new Bundle(1);
        // Serialized with the shared Gson instance; onCreate reads it back with the same instance.
        arguments.putString("request", Serialization.getGson().toJson(request));
        return arguments;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // model is still null on a fresh instance, so getOrCreate either adds a holder with null
        // state or returns the retained holder unchanged; its state is then the view model from
        // before the configuration change.
        RetainedStateFragment<SearchTabsViewModel> stateFragment =
                RetainedStateFragment.getOrCreate(getChildFragmentManager(), model, stateTag);
        model = stateFragment.getState();
        Activity activity = getActivity();
        // A view model is built only when none was retained, arguments exist and the fragment is
        // attached; keys are checked in the order topic, mediafilter, request, and the first one
        // present wins.
        if (model == null && getArguments() != null && activity!=null) {
            Bundle arguments = getArguments();
            if (arguments.containsKey("topic")) {
                int value = arguments.getInt("topic", -1);
                // A missing or negative ordinal leaves model null; the values() lookup relies on
                // the ordinal having come from topicArguments.
                if (value >= 0) {
                    SearchRequest request = new SearchRequest();
                    request.topic = SearchRequest.TopicEnum.values()[value];
                    model = new SearchTabsViewModel(activity.getApplicationContext(), request.topic, request, null);
                }
            } else if (arguments.containsKey("mediafilter")) {
                ArrayList<String> params = arguments.getStringArrayList("mediafilter");
                if (params != null) {
                    model = new SearchTabsViewModel(activity.getApplicationContext(), params, null);
                }
            } else if (arguments.containsKey("request")) {
                String json = getArguments().getString("request");
                if (json != null) {
                    ForwardLink request = Serialization.getGson().fromJson(json, ForwardLink.class);
                    model = new SearchTabsViewModel(activity.getApplicationContext(), (SearchRequest.TopicEnum) null, request, null);
                }
            } else {
                SearchRequest request = new SearchRequest();
                model = new SearchTabsViewModel(activity.getApplicationContext(), (SearchRequest.TopicEnum) null, request, null);
            }
            // Stores the new model, possibly null, in the holder so it survives the next
            // configuration change; restoreState runs only for a freshly built model, since a
            // retained one kept its state in memory.
            stateFragment.setState(model);
            if (model != null && savedInstanceState != null) {
                model.restoreState(savedInstanceState);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = SearchResultBinding.inflate(inflater, container, false);
        binding.setResultModel(model);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        propertyCallback = new WeakPropertyChangedCallback<>(this, SearchResultsFragment::onModelChanged);
        // Without a model no adapter is set, the callback is not registered and the pager stays
        // empty.
        if (model != null) {
            model.addOnPropertyChangedCallback(propertyCallback);
            adapter = new ResultsPagerAdapter(getChildFragmentManager(), model);
            binding.pager.setAdapter(adapter);
            setViewPager(binding.pager);
            updateTabs();
        }
    }

    // property ids of the view model: BR.tabs refreshes the tabs, BR.title the title
    private static void onModelChanged(SearchResultsFragment fragment, SearchTabsViewModel viewModel, int propertyId) {
        // fragment.adapter is set here, because the callback is only registered in onViewCreated
        // together with the adapter, under the same model check.
        if (propertyId == BR.tabs) {
            // notifyDataSetChanged makes the pager call getItemPosition for each live page, which
            // moves or drops pages whose tab changed.
            fragment.adapter.notifyDataSetChanged();
            fragment.updateTabs();
        } else if (propertyId == BR.title) {
            fragment.updateTitle();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onViewModelUpdated() {
        super.onViewModelUpdated();
        updateTabs();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        updateTabs();
    }

    @Override
    public CharSequence getToolbarTitle() {
        // Empty title when onCreate could not build a model from the arguments.
        return model != null ? model.getTitle() : "";
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The retained model outlives the view, so the callback must be removed here; otherwise it
        // would keep calling into a binding and adapter that belong to a destroyed view.
        if (model != null)
            model.removeOnPropertyChangedCallback(propertyCallback);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (model != null)
            model.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    private static class ResultsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Reads the tabs from the view model on every call, so count, titles and positions follow
         * the model's current list.
         */
        private final SearchTabsViewModel model;

        public ResultsPagerAdapter(FragmentManager fm, SearchTabsViewModel model) {
            super(fm);
            this.model = model;
        }

        @Override
        public int getCount() {
            return model.getTabs().size();
        }

        @Override
        public Fragment getItem(int position) {
            SearchTabsViewModel.SearchTabItem tab = model.getTabs().get(position);
            // Each page gets a new ResultListFragment bound to its tab's view model;
            // FragmentPagerAdapter calls this only for an item id it holds no fragment for.
            ResultListFragment fragment = new ResultListFragment();
            fragment.setViewModel(tab.getViewModel());
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            SearchTabsViewModel.SearchTabItem tab = model.getTabs().get(position);
            return tab.getTitle();
        }

        @Override
        public int getItemPosition(Object object) {
            ResultListFragment fragment = (ResultListFragment) object;
            SearchView2 tabViewModel = fragment.getViewModel();
            List<SearchTabsViewModel.SearchTabItem> tabs = model.getTabs();
            for (int i = 0, size = tabs.size(); i < size; i++) {
                SearchTabsViewModel.SearchTabItem tab = tabs.get(i);
                if (tab.getViewModel()==tabViewModel) {
                    return i;
                }
            }
            return POSITION_NONE;
        }

        @Override
        public long getItemId(int position) {
            SearchTabsViewModel.SearchTabItem tab = model.getTabs().get(position);
            // The id is the identity hash of the tab's view model, so fragment tags follow the tab
            // rather than its index and a moved tab keeps its fragment.
            return System.identityHashCode(tab.getViewModel());
        }
    }

    /**
     * Styles the first min(layout tab count, model tab count) tabs with the theme's secondary
     * color, the tab title and its tinted icon, inflating the custom tab view on first use; with 3
     * layout tabs and 2 model tabs only indices 0 and 1 are styled.
     */
    private void updateTabs() {
        if (model==null)
            return;
        TabLayout tabLayout = getTabLayout();
        if (tabLayout==null){
            return;
        }
        int tabCount = tabLayout.getTabCount();
        List<SearchTabsViewModel.SearchTabItem> modelTabs = model.getTabs();
        // Tabs are shown only when there is more than one tab and model.hasNoResults() returns
        // true.
        setHasTabs(modelTabs.size() > 1 && model.hasNoResults());
        ThemeViewModel settings = getViewModel();
        for (int index = 0, size = Math.min(tabCount,modelTabs.size()); index < size; index++) {
            TabLayout.Tab tab = tabLayout.getTabAt(index);
            if (tab!=null){
                View customView = tab.getCustomView();
                if (customView==null){
                    tab.setCustomView(R.layout.layout_tab);
                    customView = tab.getCustomView();
                }
                if (customView!=null){
                    TextView tabTextView = (TextView) customView.findViewById(R.id.tvTab);
                    tabTextView.setTextColor(settings.secondaryColor.get());
                    SearchTabsViewModel.SearchTabItem tabItem = modelTabs.get(index);
                    tabTextView.setText(tabItem.getTitle());
                    TextViewBindings.setLeftDrawableTintRes(tabTextView, tabItem.getIcon(), settings.secondaryColor.get());
                }
            }
        }
        // Selection is re-applied in a later message-loop pass, after the tab layout has processed
        // the changes above.
        tabLayout.post(this::selectCurrentTab);
    }

    /**
     * Selects the currently selected tab again; nothing happens when no tab is selected and the
     * position is -1.
     */
    private void selectCurrentTab() {
        TabLayout tabLayout = getTabLayout();
        if (tabLayout==null)
            return;
        int index = tabLayout.getSelectedTabPosition();
        if (index>=0) {
            TabLayout.Tab tab = tabLayout.getTabAt(index);
            if (tab!=null){
                tab.select();
            }
        }
    }
}
