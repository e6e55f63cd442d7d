package de.lorbevex.ekz.onleihe.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.binding.WeakPropertyChangedCallback;
import de.lorbevex.ekz.onleihe.fragment.details.DocumentDetailsFragment;
import de.lorbevex.ekz.onleihe.fragment.details.DocumentLoadingFragment;
import de.lorbevex.ekz.onleihe.util.IntRange;
import de.lorbevex.ekz.onleihe.viewmodel.SearchEntryViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.SearchView2;

import java.util.ArrayList;
import java.util.List;

/**
 * The FragmentTabAdapter is used to map the internal document-search-items to {@link Fragment}s.
 */
public class FragmentTabAdapter extends PagerAdapter {

    /**
     * This Callback will refresh the adapter, when the pages were changed.
     */
    private static void onPagesChanged(FragmentTabAdapter adapter, SearchView2 pages, int changedFieldId) {
        // Id BR.invalidatedRange marks the positions in pages.getInvalidatedRange() for recreation on
        // the next update; id BR.totalResultCount only refreshes. Other ids are ignored.
        if (changedFieldId == BR.invalidatedRange) {
            adapter.pendingPositions = pages.getInvalidatedRange();
            adapter.notifyDataSetChanged();
        } else if (changedFieldId == BR.totalResultCount) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Bind the pager to the given {@link SearchView2}.
     *
     * @param pager    the pager to bind.
     * @param pages    the pages to bind the pagers adapter to.
     * @param fragmentManager the fragment-manager that provides the fragments.
     * @param position the position to move to.
     */
    public static void bindAndSelect(final ViewPager pager, final SearchView2 pages,
                                     final FragmentManager fragmentManager, int position) {
        final PagerAdapter adapter = pager.getAdapter();
        // The adapter is reused only when it is bound to this very pages instance, compared by
        // identity; otherwise a new adapter is built.
        if (!(adapter instanceof FragmentTabAdapter)
                || ((FragmentTabAdapter) adapter).getPages() != pages) {
            FragmentTabAdapter.bind(pager, pages, fragmentManager);
        }
        pager.setCurrentItem(position, true);
    }

    /**
     * Bind the pager to the given {@link SearchView2}.
     *
     * @param pager    the pager to bind.
     * @param pages    the pages to bind the pagers adapter to.
     * @param fragmentManager the fragment-manager that provides the fragments.
     */
    public static void bind(final ViewPager pager, final SearchView2 pages, final FragmentManager fragmentManager) {
        pager.setAdapter(new FragmentTabAdapter(pager.getContext(), fragmentManager, pages));
    }

    /**
     * The pages, that this fragmentTabAdapter is bound to.
     */
    private final SearchView2 pages;

    /**
     * The context this adapter lives in.
     */
    private final Context mContext;

    /**
     * The fragmentManager this adapter uses.
     */
    private final FragmentManager fragmentManager;

    /**
     * The items are bound to their positions.
     */
    private final ArrayList<TabItem2> mItems;

    /**
     * The currently selected tab-item.
     */
    private TabItem2 primaryItem;

    /**
     * the currently open fragment-transaction.
     */
    private FragmentTransaction transaction;

    /**
     * the positions, that are now invalid.
     */
    private IntRange pendingPositions;

    /**
     * Create a new instance of {@link FragmentTabAdapter} for the given {@link SearchView2}.
     *
     * @param context         the context to create this adapter in.
     * @param fragmentManager that provides the fragments.
     * @param pages           to bind this adapter to.
     */
    @SuppressLint("CommitTransaction")
    public FragmentTabAdapter(final Context context, final FragmentManager fragmentManager, final SearchView2 pages) {
        // Leftover detail and loading fragments, such as those the manager restores after
        // recreation, are removed in one transaction committed at once, before any page is
        // created. The transaction is begun only when at least one matches.
        super();
        this.mItems = new ArrayList<>();
        this.primaryItem = null;
        this.transaction = null;
        this.pendingPositions = null;
        FragmentTransaction removeTransaction = null;
        List<Fragment> fragments = fragmentManager.getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof DocumentDetailsFragment || fragment instanceof DocumentLoadingFragment) {
                // remove these fragments
                if (removeTransaction == null) {
                    removeTransaction = fragmentManager.beginTransaction();
                }
                removeTransaction.remove(fragment);
            }
        }
        if (removeTransaction != null) {
            removeTransaction.commitNowAllowingStateLoss();
        }
        this.mContext = context;
        this.fragmentManager = fragmentManager;
        this.pages = pages;
        this.pages.addOnPropertyChangedCallback(new WeakPropertyChangedCallback<>(this,
                FragmentTabAdapter::onPagesChanged));
    }

    SearchView2 getPages() {
        return this.pages;
    }

    @Override
    public int getItemPosition(Object object) {
        // While a pending range is set, pages inside it are reported as gone and rebuilt, and the
        // rest are kept. finishUpdate clears the range, so it lasts one update pass.
        if (pendingPositions != null) {
            if (pendingPositions.contains((((TabItem2) object)).position)) {
                return POSITION_NONE;
            } else {
                return POSITION_UNCHANGED;
            }
        }
        if (((TabItem2) object).fragment instanceof DocumentDetailsFragment) {
            final SearchEntryViewModel doc = ((DocumentDetailsFragment) ((TabItem2) object).fragment).getDocument();
            final int idx = this.pages.indexOf(doc);
            // Pages are kept by position, so a page stays only while its document is still there.
            return doc != null && idx == ((TabItem2) object).position ? idx : POSITION_NONE;
        }
        // Without a pending range, pages not matched above are rebuilt on every data change.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        // A total result count of 3 gives 3 pages; 0 or a negative count still gives 1 page, the
        // loading page.
        final int total = this.pages.getTotalResultCount();
        return total > 0 ? total : 1;
    }

    private TabItem2 createItem(final int position) {
        // Type 1 is a loading page and type 0 a details page. A null document also falls back to a
        // loading page.
        if (this.pages.getTotalResultCount() == 0) {
            return new TabItem2(1, DocumentLoadingFragment.newInstance(mContext), position);
        }
        SearchEntryViewModel doc = this.pages.getItem(position);
        if (doc != null) {
            DocumentDetailsFragment frg = DocumentDetailsFragment.newInstance(mContext, pages, doc, position);
            return new TabItem2(0, frg, position);
        }
        return new TabItem2(1, DocumentLoadingFragment.newInstance(mContext), position);
    }

    @Override
    public void startUpdate(final ViewGroup container) {
        // Fragments are added by container id, so the pager must have one.
        if (container.getId() == ViewPager.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this
                    + " requires a view id");
        }
    }

    @SuppressLint("CommitTransaction")
    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        // A cached item is returned as is. The list is padded with nulls up to the position, so
        // slots may be empty.
        if (this.mItems.size() > position) {
            final TabItem2 item = this.mItems.get(position);
            if (item != null) {
                return item;
            }
        }
        // One transaction collects all work of an update pass; finishUpdate commits it.
        if (this.transaction == null) {
            this.transaction = this.fragmentManager.beginTransaction();
        }
        final TabItem2 item = this.createItem(position);
        final Fragment fragment = item.fragment;
        while (this.mItems.size() <= position) {
            this.mItems.add(null);
        }
        // New pages start hidden; setPrimaryItem makes the current one visible.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        this.mItems.set(position, item);

        this.transaction.add(container.getId(), fragment);
        return item;
    }

    @SuppressLint("CommitTransaction")
    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        final TabItem2 item = ((TabItem2) object);
        final Fragment fragment = item.fragment;
        if (this.transaction == null) {
            this.transaction = this.fragmentManager.beginTransaction();
        }

        // The slot is cleared so the next instantiateItem for this position builds a new page.
        this.mItems.set(position, null);

        if (this.transaction != null) {
            this.transaction.remove(fragment);
        }
    }

    @Override
    public void setPrimaryItem(final ViewGroup container, final int position, final Object object) {
        final TabItem2 item = ((TabItem2) object);
        // Work happens only on a change: the previous page loses menu visibility and user hint,
        // and the new page gains both.
        if (item != this.primaryItem) {
            if (this.primaryItem != null) {
                this.primaryItem.fragment.setMenuVisibility(false);
                this.primaryItem.fragment.setUserVisibleHint(false);
            }
            item.fragment.setMenuVisibility(true);
            item.fragment.setUserVisibleHint(true);
            this.primaryItem = item;
        }
    }

    @Override
    public void finishUpdate(final ViewGroup container) {
        if (this.transaction != null) {
            // Committed synchronously so the fragments' views exist when the pager matches them
            // through isViewFromObject.
            this.transaction.commitNowAllowingStateLoss();
            this.transaction = null;
        }
        if (pendingPositions != null) {
            pendingPositions = null;
        }
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        // Pages are matched to views by identity of the fragment's root view.
        return ((TabItem2) object).fragment.getView() == view;
    }

    @Override
    public void restoreState(final Parcelable state, final ClassLoader loader) {
        // Keys "f<n>" hold fragment references for position n, for example "f2" for position 2,
        // and "i<n>" holds the type, which Bundle returns as 0 when absent. Text after "f" that is
        // not a number throws NumberFormatException.
        if (state != null) {
            final Bundle bundle = (Bundle) state;
            bundle.setClassLoader(loader);
            this.mItems.clear();
            for (final String key : bundle.keySet()) {
                if (key.startsWith("f")) {
                    final int position = Integer.parseInt(key.substring(1));
                    final Fragment fragment = this.fragmentManager.getFragment(bundle, key);
                    if (fragment != null) {
                        while (this.mItems.size() <= position) {
                            this.mItems.add(null);
                        }
                        fragment.setMenuVisibility(false);
                        final int type = bundle.getInt("i" + position);
                        this.mItems.set(position, new TabItem2(type, fragment, position));
                    }
                }
            }
        }
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    /**
     * helper class to be used as tab-item.
     */
    private static class TabItem2 {

        /**
         * 0 for details and 1 for loading, as set in createItem or read back in restoreState.
         */
        final int type;
        final Fragment fragment;
        /**
         * The position this item was created for; getItemPosition checks it against the pending
         * range.
         */
        int position;

        TabItem2(final int type, final Fragment fragment, final int position) {
            super();
            this.type = type;
            this.fragment = fragment;
            this.position = position;
        }
    }
}
