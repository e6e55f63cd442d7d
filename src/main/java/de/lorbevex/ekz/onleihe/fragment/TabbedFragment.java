/*
 * Base class that shows a fixed set of child fragments as tabs in a ViewPager. Subclasses supply
 * the tabs through createTabs. onCreateView builds the pager adapter from them, and onViewCreated
 * optionally jumps to a tab named in the arguments. It then hands the pager to the base class and
 * styles the tab titles. Titles are restyled again whenever the base class reports a view model
 * update, using the theme's secondary color.
 */
package de.lorbevex.ekz.onleihe.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.adapter.TabPagerAdapter;
import de.lorbevex.ekz.onleihe.binding2.FixedTabsBinding;
import de.lorbevex.ekz.onleihe.util.UiUtils;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

import java.util.List;

/**
 * The {@code TabbedFragment} is a base fragment for showing a
 * fixed number of {@link Fragment}s as tabs using a
 * {@code ViewPager} and a {@link TabLayout}.
 */
public abstract class TabbedFragment<T extends Fragment> extends BaseTabFragment
{

    /**
     * Set in onCreateView and used afterwards by onViewCreated and updateTabTitles.
     */
    public FixedTabsBinding binding;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        binding = FixedTabsBinding.inflate(inflater, container, false);
        // Tabs are created anew on each view creation; the adapter uses the child fragment
        // manager, so the tab fragments belong to this fragment.
        List<TabPagerAdapter.TabItem2<T>> tabs = createTabs(savedInstanceState);
        final TabPagerAdapter pageAdapter = new TabPagerAdapter<>(getContext(), getChildFragmentManager(), tabs);
        binding.tabPager.setAdapter(pageAdapter);
        return binding.getRoot();
    }

    /**
     * Creates the list of tabs for the {@code TabbedFragment}.
     * @param savedInstanceState the saved state
     * @return a new list of {@link TabPagerAdapter.TabItem2}s to display as tabs
     */
    protected abstract List<TabPagerAdapter.TabItem2<T>> createTabs(Bundle savedInstanceState);

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasTabs(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        if (binding != null) {
            if (getArguments() != null) {
                Bundle args = getArguments();
                if (args.containsKey("selectedTabIndex")) {
                    // containsKey runs first, so the -1 default only applies if the stored value
                    // has another type.
                    int index = args.getInt("selectedTabIndex", -1);
                    PagerAdapter adapter = binding.tabPager.getAdapter();
                    // Index 0 is skipped because the pager starts there. With two tabs only index
                    // 1 moves the pager; negative or too-large values are ignored.
                    if (adapter != null && index > 0 && index < adapter.getCount()) {
                        binding.tabPager.setCurrentItem(index);
                    }
                }
            }
            // Titles are set after setViewPager, since updateTabTitles reads the tabs through
            // getTabLayout.
            setViewPager(binding.tabPager);
            updateTabTitles();
        }
    }

    @Override
    protected void onViewModelUpdated()
    {
        super.onViewModelUpdated();
        // Reapplies titles and the text color after the view model changes.
        updateTabTitles();
    }

    private void updateTabTitles()
    {
        TabLayout tabLayout = getTabLayout();
        if (tabLayout == null) {
            return;
        }
        int tabCount = tabLayout.getTabCount();
        PagerAdapter adapter = binding.tabPager.getAdapter();
        if (adapter == null) {
            return;
        }
        final ThemeViewModel viewModel = getViewModel();
        // Only positions present in both the adapter and the tab layout are updated; for example,
        // 2 pages and 3 tabs update 2.
        final int count = Math.min(adapter.getCount(), tabCount);
        for (int i = 0; i < count; i++) {
            final TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                View view = tab.getCustomView();
                if (view == null) {
                    // The custom tab view is inflated once per tab and reused on later calls.
                    tab.setCustomView(R.layout.layout_tab);
                    view = tab.getCustomView();
                }
                if (view != null) {
                    final TextView tvTab = (TextView) view.findViewById(R.id.tvTab);
                    tvTab.setTextColor(viewModel.secondaryColor.get());
                    final CharSequence tabTitle = adapter.getPageTitle(i);
                    tab.setText(tabTitle);
                    // The title goes on both the tab and its custom TextView, so both hold the
                    // same text.
                    tvTab.setText(tabTitle);
                    // Clears any compound drawables on the tab text.
                    tvTab.setCompoundDrawables(null, null, null, null);
                }
            }
        }
        // The whole tab layout is passed to UiUtils.invalidateTree after all tabs are changed.
        UiUtils.invalidateTree(tabLayout);
    }

}
