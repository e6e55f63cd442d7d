/*
 * Shows news web pages through NewsViewModel, with link clicks handled by
 * ExternalLinkWebViewClient. The started flag ties the presenter's start and pause to the resume
 * cycle, so each visible period gets one start: onCreate or onResume starts the presenter, and
 * onPause pauses it and clears the flag.
 */
package de.lorbevex.ekz.onleihe.fragment;

import android.os.Bundle;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.backend.ServiceLocator;
import de.lorbevex.ekz.onleihe.backend.api.AccountService;
import de.lorbevex.ekz.onleihe.binding2.WebPagesBinding;
import de.lorbevex.ekz.onleihe.util.ExternalLinkWebViewClient;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;
import de.lorbevex.ekz.onleihe.viewmodel.NewsViewModel;

public class NewsFragment extends ServiceBindingFragment<WebPagesBinding> {

    private NewsViewModel presenter;

    /**
     * True between a start call and the next onPause; keeps onResume from starting a presenter
     * that onCreate already started.
     */
    private boolean started;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceStore prefs = PreferenceStore.create(getContext());
        AccountService accountService = ServiceLocator.getInstance(getContext())
                .getSettingsService();
        presenter = new NewsViewModel(getContext(), prefs, accountService);
        // On recreation the saved state is restored and the presenter starts in onResume. A fresh fragment
        // starts the presenter in onCreate, before any view exists.
        if (savedInstanceState != null) {
            presenter.restoreState(savedInstanceState);
        } else {
            presenter.start();
            started = true;
        }
    }

    @Override
    protected void onBind(WebPagesBinding binding, Bundle savedInstanceState) {
        super.onBind(binding, savedInstanceState);
        binding.setWebViewModel(presenter);
        binding.setWebViewClient(new ExternalLinkWebViewClient(getContext()));
        // Executing the pending bindings at once applies the view model and the web client to the
        // views before the first frame.
        binding.executePendingBindings();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        presenter.saveState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Example: a fresh fragment starts in onCreate with started=true, so the first onResume
        // skips; once onPause clears the flag, the next onResume starts it again.
        if (!started) {
            presenter.start();
            started = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.pause();
        started = false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_news;
    }
}
