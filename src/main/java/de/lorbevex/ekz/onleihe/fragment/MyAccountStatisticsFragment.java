/*
 * Shows account statistics in a swipe list backed by AccountStatisticsViewModel, which gets the
 * account store and the settings service. onBind connects the presenter to the binding and to an
 * AccountStatisticsAdapter that also receives the session from the base class. The presenter
 * starts or pauses on view creation, on hint changes and on start, and it always pauses on stop.
 */
package de.lorbevex.ekz.onleihe.fragment;

import android.os.Bundle;
import android.view.View;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.adapter.AccountStatisticsAdapter;
import de.lorbevex.ekz.onleihe.backend.ServiceLocator;
import de.lorbevex.ekz.onleihe.backend.auth.LibraryAccounts;
import de.lorbevex.ekz.onleihe.binding2.SwipeListBinding;
import de.lorbevex.ekz.onleihe.view.StaggeredGridSpacingDecoration;
import de.lorbevex.ekz.onleihe.accounts.AccountStatisticsViewModel;

/**
 * Displays statistics about the account.
 */
public class MyAccountStatisticsFragment extends ServiceBindingFragment<SwipeListBinding> {

    /**
     * Created in onCreate; onBind and onStop use it without a null check.
     */
    private AccountStatisticsViewModel presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new AccountStatisticsViewModel(getContext(),
                LibraryAccounts.getInstance(getContext()),
                ServiceLocator.getInstance(getContext()).getSettingsService());
    }

    @Override
    protected void onBind(SwipeListBinding binding, Bundle savedInstanceState) {
        super.onBind(binding, savedInstanceState);
        binding.setSwipeListViewModel(presenter);
        // getSession() comes from ServiceBindingFragment, so the adapter gets whatever session
        // that base class holds when onBind runs.
        binding.recyclerView.setAdapter(new AccountStatisticsAdapter(presenter, getSession()));
        // The horizontal spacing is read in whole pixels with getDimensionPixelSize.
        binding.recyclerView.addItemDecoration(new StaggeredGridSpacingDecoration(getResources().getDimensionPixelSize(
                R.dimen.staggered_sections_horizontal_spacing)));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updatePresenterState();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        updatePresenterState();
    }

    @Override
    public void onStart() {
        super.onStart();
        updatePresenterState();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pauses on every stop regardless of the hint; the next onStart checks the hint again.
        presenter.pause();
    }

    /**
     * Like the overview, this follows getUserVisibleHint(), which is true by default. Outside a
     * pager the presenter therefore starts on every call. The null check covers a hint that
     * arrives before onCreate.
     */
    private void updatePresenterState() {
        if (presenter == null) {
            return;
        }
        if (getUserVisibleHint()) {
            presenter.start();
        } else {
            presenter.pause();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_my_account_statistics;
    }
}
