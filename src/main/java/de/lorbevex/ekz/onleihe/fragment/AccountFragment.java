/*
 * Shows the account area as two tabs, overview and statistics, on top of the TabbedFragment base,
 * and ties the toolbar title to how many library accounts exist. A listener on LibraryAccounts
 * calls updateTitle whenever the active account changes. The listener is added in onResume and
 * removed in onDestroy, in both cases only when a context is attached.
 */
package de.lorbevex.ekz.onleihe.fragment;

import android.accounts.Account;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.adapter.TabPagerAdapter;
import de.lorbevex.ekz.onleihe.backend.auth.LibraryAccounts;

import java.util.Arrays;
import java.util.List;

/**
 * The {@code AccountFragment} shows the account overview and statistics as tabs.
 */
public class AccountFragment extends TabbedFragment<Fragment>
{

    /**
     * Kept in a field so that the same instance passed to addListener can later be passed to
     * removeListener.
     */
    LibraryAccounts.AccountChangeListener accountListener = new LibraryAccounts.AccountChangeListener() {

        @Override
        public void onActiveAccountChanged(Account newAccount)
        {
            updateTitle();
        }
    };

    @Override
    protected List<TabPagerAdapter.TabItem2<Fragment>> createTabs(Bundle savedInstanceState)
    {
        // Neither tab gets arguments (null); the two ids tell the tabs apart.
        return Arrays.asList(
                new TabPagerAdapter.TabItem2<Fragment>(getText(R.string.my_account_overview_title),
                        MyAccountOverviewFragment.class, null, R.id.my_account_tab_overview),
                new TabPagerAdapter.TabItem2<Fragment>(getText(R.string.my_account_statistics_title),
                        MyAccountStatisticsFragment.class, null, R.id.my_account_tab_statistics)
        );
    }

    @Override
    public CharSequence getToolbarTitle()
    {
        int accountCount = LibraryAccounts.getInstance(getContext()).getAccountCount();
        // Zero gets its own string because plural resources choose a form by language category,
        // not by the exact number, so zero would often land in the "other" form. For 3 accounts, 3
        // is used both to pick the plural form and as the format argument.
        return accountCount == 0
                ? getString(R.string.my_account_overview_title_zero)
                : getResources().getQuantityString(R.plurals.my_account_overview_title, accountCount,
                        accountCount);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (getContext() != null) {
            LibraryAccounts.getInstance(getContext()).addListener(accountListener);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (getContext() != null) {
            LibraryAccounts.getInstance(getContext()).removeListener(accountListener);
        }
    }
}
