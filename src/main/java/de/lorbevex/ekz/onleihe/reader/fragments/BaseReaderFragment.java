package de.lorbevex.ekz.onleihe.reader.fragments;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import de.lorbevex.ekz.onleihe.reader.ReaderMainActivity;
import de.lorbevex.ekz.onleihe.reader.ResourceIds;
import de.lorbevex.ekz.onleihe.reader.navigationdrawer.DrawerContent;
import de.lorbevex.ekz.onleihe.reader.navigationdrawer.ItemSelectionListener;
import de.lorbevex.ekz.onleihe.reader.navigationdrawer.NavigationDrawerFragment;
import de.lorbevex.ekz.onleihe.reader.navigationdrawer.NavigationDrawerItem;
import de.lorbevex.ekz.onleihe.reader.navigationdrawer.NavigationDrawerItemAdapter;
import de.lorbevex.ekz.onleihe.reader.reader.ui.theme.ReadingTheme;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Base class for the reader fragments that can be selected in the navigation drawer.
 * <p>
 * The DrawerAdapter is responsible to provide the ListAdapter that can be used in the Navigation Drawer.
 */
public abstract class BaseReaderFragment extends Fragment
        implements NavigationDrawerFragment.DrawerStateListener, ItemSelectionListener {

    /**
     * Static, so the drawer state is shared by every fragment instance rather than kept per
     * fragment.
     */
    protected static boolean drawerClosed = true;

    /**
     * Adapter to manage list in drawer view board of item selection.
     */
    protected DrawerAdapter drawerAdapter;
    /**
     * Current Parent Activity.
     */
    protected Activity activity;

    protected CharSequence title;

    /**
     * Flag to indicate if current Fragment is visible.
     */
    protected boolean visible = false;

    /**
     * Flag to indicate if current Fragment is hidden.
     */
    protected boolean hidden = false;

    /**
     * Theme of current activity.
     */
    protected ReadingTheme mCustomTheme;

    /**
     * Flag for current displayed Section.
     */
    protected ReaderMainActivity.ViewMode currentSection;

    @Override
    public void onDrawerOpened() {
        drawerClosed = false;
    }

    @Override
    public void onDrawerClosed() {
        drawerClosed = true;
    }

    /**
     * Check current visibility state of the Fragment.
     *
     * @return visible
     */
    public boolean isFragmentVisible() {
        return visible;
    }

    public boolean isFragmentHidden() {
        return hidden;
    }

    public DrawerAdapter getDrawerAdapter() {
        return drawerAdapter;
    }

    public CharSequence getTitle() {
        return this.title;
    }

    /**
     * This is the class that is responsible to provide information for the navigation drawer.
     * It will create an adapter for the drawer and a listener reacting to clicked items.
     */
    public static class DrawerAdapter implements DrawerContent {
        /**
         * Reference to fragment.
         */
        WeakReference<BaseReaderFragment> fragmentRef;

        NavigationDrawerItemAdapter adapter;
        ArrayList<NavigationDrawerItem> items = new ArrayList<NavigationDrawerItem>();

        /**
         * Holds the fragment weakly so the adapter does not keep a detached fragment alive.
         * Subclass constructors must create it, because onAttach uses it right away.
         */
        DrawerAdapter(BaseReaderFragment fragment) {
            this.fragmentRef = new WeakReference<BaseReaderFragment>(fragment);
        }

        /**
         * The item list is filled only the first time, so attaching again does not add the entries
         * twice. The list adapter is rebuilt on every call, using the application context.
         */
        public void initAdapter(Fragment fragment) {
            if (items.isEmpty()) {
                items.add(new NavigationDrawerItem(fragment.getString(ResourceIds.StringResources.STRING_COVER_PAGE), ResourceIds.DrawableRes.rmsdk__ic_arrow_right, ResourceIds.StringResources.STRING_COVER_PAGE));
                items.add(new NavigationDrawerItem(fragment.getString(ResourceIds.StringResources.STRING_CONTENTS), ResourceIds.DrawableRes.rmsdk__ic_ebook, ResourceIds.StringResources.STRING_CONTENTS));
                items.add(new NavigationDrawerItem(fragment.getString(ResourceIds.StringResources.STRING_GO_TO_PAGE), ResourceIds.DrawableRes.rmsdk__ic_paper, ResourceIds.StringResources.STRING_GO_TO_PAGE));
                items.add(new NavigationDrawerItem(fragment.getString(ResourceIds.StringResources.STRING_BOOKMARKS), ResourceIds.DrawableRes.rmsdk__ic_mark_navigation, ResourceIds.StringResources.STRING_BOOKMARKS));
                items.add(new NavigationDrawerItem(fragment.getString(ResourceIds.StringResources.STRING_HIGHLIGHTS), ResourceIds.DrawableRes.rmsdk__ic_pencil, ResourceIds.StringResources.STRING_HIGHLIGHTS));
                items.add(new NavigationDrawerItem(fragment.getString(ResourceIds.StringResources.STRING_CLOSE_READER), ResourceIds.DrawableRes.rmsdk__ic_cross, ResourceIds.StringResources.STRING_CLOSE_READER));
            }
            adapter
                    = new NavigationDrawerItemAdapter(fragment.getActivity().getApplicationContext(), items);

        }

        @Override
        public android.widget.AdapterView.OnItemClickListener getItemClickListener() {
            // Passes the id of the tapped drawer item to the fragment's onItemSelected4.
            return new android.widget.AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    fragmentRef.get().onItemSelected4(adapter.getItem(position).getId());
                }
            };
        }

        /**
         * Assumes the fragment is still referenced and attached to a ReaderMainActivity.
         */
        protected ActionBar getActionBar() {
            ReaderMainActivity activity = (ReaderMainActivity) fragmentRef.get().getActivity();
            return activity.getSupportActionBar();
        }

        @Override
        public ListAdapter getAdapter() {
            return adapter;
        }

    }

    /**
     * The activity must be a ReaderMainActivity. Attaching, resuming and unhiding each register
     * this fragment as the activity's current one.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        drawerAdapter.initAdapter(this);
        ((ReaderMainActivity) activity).onFragmentSelected(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((ReaderMainActivity) activity).onFragmentSelected(this);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            ((ReaderMainActivity) activity).onFragmentSelected(this);
        }
    }

    /**
     * Prepare to switch to this fragment.
     */
    public void onPrepare() {
    }

    /**
     * Handle the case, when Theme is changed.
     *
     * @param theme the new theme
     */
    public void onThemeChanged(ReadingTheme theme) {
    }

    /**
     * Set Theme to the new mode.
     *
     * @param theme the new theme
     */
    public final void setTheme(ReadingTheme theme) {
        // Compares by reference, so onThemeChanged runs only when a different theme instance is
        // set. Subclasses react through onThemeChanged, because this method is final.
        if (mCustomTheme != theme) {
            mCustomTheme = theme;
            onThemeChanged(theme);
        }
    }

    /**
     * return the current section type.
     *
     * @return ReaderMainActivity.ViewMode
     */
    public ReaderMainActivity.ViewMode getCurrentSection() {
        return currentSection;
    }

    /**
     * The reader view is the main view: showing it hides the others and empties the back stack.
     */
    public boolean isMainView() {
        return currentSection == ReaderMainActivity.ViewMode.READER_VIEW;
    }

    /**
     * Only the main view goes onto the back stack when another view is shown over it, so back
     * returns to it.
     */
    public boolean usesBackStack() {
        return isMainView();
    }

    /*
     * return true, if this fragment allows back navigation, returns false otherwise. Needs to be overridden in subclasses
     * allowing back navigation.
     */
    public boolean allowsBackNavigation() {
        return false;
    }

    /**
     * In Case of an orientation change, some fragments may need to reinitialize some values
     */
    public void onOrientationChange() {
    }

}
