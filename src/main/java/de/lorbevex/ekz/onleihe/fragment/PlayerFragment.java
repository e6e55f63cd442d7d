/*
 * Hosts a settings view that binds a shared theme view model and a per-fragment document settings
 * view model to one inflated layout. The settings view model is built in onCreate from the service
 * locator's loan service and a preference store, and restored from the saved bundle when there is
 * one. It is started on resume, paused on pause and asked to write its state when the fragment
 * saves.
 */
package de.lorbevex.ekz.onleihe.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.lorbevex.ekz.onleihe.backend.ServiceLocator;
import de.lorbevex.ekz.onleihe.binding2.PrivacyBaseBinding;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;
import de.lorbevex.ekz.onleihe.viewmodel.DocumentSettingsViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

public class PlayerFragment extends DialogFragment {

    private PrivacyBaseBinding binding;
    private DocumentSettingsViewModel presenter;

    /**
     * Turning off dialog mode makes the fragment act as an ordinary embedded fragment, so the view
     * from onCreateView goes into the container instead of a dialog window.
     */
    public PlayerFragment() {
        setShowsDialog(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE,getTheme());
        // The null check keeps an existing view model if onCreate runs again on the same instance;
        // restoreState then only refreshes it from the bundle.
        if (presenter == null) {
            Context c = getContext();
            presenter = new DocumentSettingsViewModel(getContext(),
                                ServiceLocator.getInstance(c).getLoanService(),
                                PreferenceStore.create(getContext()), true);
        }
        if(savedInstanceState!=null){
            presenter.restoreState(savedInstanceState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ThemeViewModel viewModel = ThemeViewModel.getInstance(getContext());
        binding = PrivacyBaseBinding.inflate(inflater, container, false);
        binding.setViewModel(viewModel);
        binding.placeholder.setViewModel(viewModel);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // presenter was assigned in onCreate, so it is not null here; the binding exists because
        // onCreateView has already run.
        binding.setSettings(presenter);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.start();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        presenter.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        presenter.pause();
        super.onPause();
    }

}
