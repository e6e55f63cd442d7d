/*
 * Base for fragments hosted by a TabBarActivity. It pushes the fragment's toolbar title and
 * subtitle to the activity, shows or hides the activity's tab bar from a saved hasTabs flag, and
 * links the activity's TabLayout to a ViewPager that a subclass supplies. It also listens to a
 * ThemeViewModel obtained in onCreate and forwards each of its property changes to the
 * onViewModelUpdated hook. Title, tab visibility and tab linking are applied when the view is
 * created. The title is pushed again when the fragment becomes visible to the user, and the pager
 * link is dropped when the view is destroyed.
 */
package de.lorbevex.ekz.onleihe.fragment;

import android.databinding.Observable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.activity.TabBarActivity;
import de.lorbevex.ekz.onleihe.binding.WeakPropertyChangedCallback;
import de.lorbevex.ekz.onleihe.util.StringUtils;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

public abstract class BaseTabFragment extends Fragment {
    private static final String TAG = "d";
    private boolean hasTabs;
    private ViewPager viewPager;
    /**
     * The callback is built from this fragment and a static method, so onViewModelChanged receives
     * the fragment as an argument. The same instance must be passed to both add and remove.
     */
    private Observable.OnPropertyChangedCallback pageChangeCallback =
            new WeakPropertyChangedCallback<>(
                    this,
                    BaseTabFragment::onViewModelChanged);
    private ThemeViewModel viewModel;

    /**
     * The observable and the property id are ignored, so every change reaches onViewModelUpdated.
     */
    private static void onViewModelChanged(BaseTabFragment fragment,
                                           Observable observable,
                                           int id) {
        fragment.onViewModelUpdated();
    }

    public ThemeViewModel getViewModel() {
        return viewModel;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a recreated fragment restores the flag. On a first creation it keeps whatever
        // setHasTabs stored, which is false by default.
        if (savedInstanceState != null) {
            this.hasTabs = savedInstanceState.getBoolean("hasTabs");
        }
        viewModel = ThemeViewModel.getInstance(getActivity()
                .getApplicationContext());
        // Registration here is paired with the removal in onDestroy, so the callback lasts for the
        // whole fragment, across any number of view recreations.
        viewModel.addOnPropertyChangedCallback(pageChangeCallback);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateTitle();
        updateTabsVisibility();
        setupTabLayout();
    }

    @Override
    public void onDestroyView() {
        // Unlinks the TabLayout before the view goes, so the activity's tab bar is not left tied
        // to a pager from a destroyed view.
        if (this.viewPager != null) {
            setViewPager(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        viewModel.removeOnPropertyChangedCallback(pageChangeCallback);
        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Titles are pushed only when the page becomes visible. Hiding a page leaves the titles to
        // whichever page becomes visible next.
        if (isVisibleToUser) {
            updateTitle();
        }
    }

    protected void updateTitle() {
        FragmentActivity activity = getActivity();
        // Only the page the user sees may set the titles, and hosts other than TabBarActivity are
        // skipped. Both values pass through StringUtils.toStringOrNull before reaching setTitles.
        if (getUserVisibleHint() && activity instanceof TabBarActivity) {
            ((TabBarActivity) activity).setTitles(
                                                                StringUtils
                                                                        .toStringOrNull(
                                                                                getToolbarTitle()),
                                                                StringUtils
                                                                        .toStringOrNull(
                                                                                getToolbarSubtitle()));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the read in onCreate under the same "hasTabs" key.
        outState.putBoolean("hasTabs", this.hasTabs);
    }

    public CharSequence getToolbarTitle() {
        return getString(R.string.app_name);
    }

    public CharSequence getToolbarSubtitle() {
        return null;
    }

    public boolean canGoBack() {
        return false;
    }

    /**
     * While the fragment is not visible, the value is only stored; it takes effect at the next
     * onViewCreated.
     */
    public void setHasTabs(boolean hasTabs) {
        this.hasTabs = hasTabs;
        if (isVisible()) {
            updateTabsVisibility();
        }
    }

    protected TabLayout getTabLayout() {
        FragmentActivity activity = getActivity();
        return activity instanceof TabBarActivity ?
                ((TabBarActivity) activity).getTabLayout() : null;
    }

    private void updateTabsVisibility() {
        FragmentActivity activity = getActivity();
        if (activity instanceof TabBarActivity) {
            ((TabBarActivity) activity).setTabBarVisible(this.hasTabs);
        }
    }

    /**
     * Empty by default; subclasses override it to react to ThemeViewModel changes.
     */
    protected void onViewModelUpdated() {
        // call from ViewModel Changes
    }

    protected void setViewPager(ViewPager viewPager) {
        // When a linked pager is replaced by null, the TabLayout is first set up with null so it
        // is unlinked from the old pager. A non-null pager is then linked through setupTabLayout.
        if (viewPager == null && this.viewPager != null) {
            TabLayout tabLayout = getTabLayout();
            if (tabLayout != null) {
                tabLayout.setupWithViewPager(null);
            }
        }
        this.viewPager = viewPager;
        setupTabLayout();
    }

    private void setupTabLayout() {
        // Does nothing without a pager or outside a TabBarActivity. Because onViewCreated calls
        // this again, a pager set before the view existed is linked once the view does exist.
        if (this.viewPager == null) {
            return;
        }
        TabLayout tabLayout = getTabLayout();
        if (tabLayout == null) {
            return;
        }
        tabLayout.setupWithViewPager(this.viewPager);
    }
}
