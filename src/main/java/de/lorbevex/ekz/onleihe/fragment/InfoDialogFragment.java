/*
 * Shows one information page chosen by an integer type, using a view model and one of two layouts
 * matched to that type. newInstance keeps the type in the arguments and the given view model in a
 * field. After recreation the field is empty, and onCreate rebuilds a view model from the stored
 * type. The view model is bound under BR.viewModel once the view exists, and receives start, pause
 * and state calls from the lifecycle.
 */
package de.lorbevex.ekz.onleihe.fragment;

import android.content.Context;
import android.databinding.ViewDataBinding;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.backend.ServiceLocator;
import de.lorbevex.ekz.onleihe.binding2.InfoBinding;
import de.lorbevex.ekz.onleihe.binding2.PrivacyBaseBinding;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;
import de.lorbevex.ekz.onleihe.viewmodel.DocumentSettingsViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.DocumentViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.InfoPageViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.LicensesViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

/**
 * This {@code InfoDialogFragment} shows an information page of a given type.
 */
public class InfoDialogFragment extends DialogFragment
{

    /**
     * Instantiates a new {@code InfoDialogFragment} for showing a certain type of information.
     * @param context any valid context to instantiate a new instance
     * @param viewModel the viewModel of the page to show
     * @return a new instance of a {@code InfoDialogFragment}
     */
    public static InfoDialogFragment newInstance(Context context, InfoPageViewModel viewModel)
    {
        // Capacity 1, since INFO_TYPE is the only argument.
        Bundle args = new Bundle(1);
        args.putInt("INFO_TYPE", viewModel.getInfoType());
        InfoDialogFragment f = (InfoDialogFragment) Fragment.instantiate(context, InfoDialogFragment.class
                .getName(),
                args);
        f.infoSource = viewModel;
        return f;
    }

    private InfoPageViewModel infoSource;
    private ViewDataBinding binding;

    public InfoDialogFragment()
    {
        // Dialog display is off from construction, so by default the view is placed like an
        // ordinary fragment's.
        setShowsDialog(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, getTheme());
        // if the viewModels is not already created in newInstance -> create it from type
        if (infoSource == null) {
            // Without arguments the type stays 0, which falls through to the DocumentViewModel
            // branch.
            int type = 0;
            Bundle args = getArguments();
            if (args != null) {
                type = args.getInt("INFO_TYPE");
            }
            // Types 4 and 2 get their own view model classes; every other value, 0 included, is
            // passed to DocumentViewModel as is.
            if (type == 4) {
                infoSource = new LicensesViewModel(getContext());
            } else if (type == 2) {
                infoSource = new DocumentSettingsViewModel(getContext(),
                        ServiceLocator.getInstance(getContext()).getLoanService(),
                        PreferenceStore.create(getContext()),
                        false);
            } else {
                infoSource = new DocumentViewModel(getContext(), type,
                        ServiceLocator.getInstance(getContext()).getLoanService(),
                        PreferenceStore.create(getContext()));
            }
        }
        if (savedInstanceState != null) {
            // The saved bundle goes to saveState whether the view model was passed in or rebuilt
            // just above.
            infoSource.saveState(savedInstanceState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ThemeViewModel viewModel = ThemeViewModel.getInstance(getContext());
        // create the view using the correct layout
        Bundle args = getArguments();
        // Matches onCreate's test for type 2, so the privacy layout is paired with
        // DocumentSettingsViewModel; every other type uses InfoBinding.
        if ((args != null ? args.getInt("INFO_TYPE") : 0) == 2) {
            PrivacyBaseBinding binding = PrivacyBaseBinding.inflate(inflater, container, false);
            binding.setViewModel(viewModel);
            binding.placeholder.setViewModel(viewModel);
            this.binding = binding;
        } else {
            InfoBinding binding = InfoBinding.inflate(inflater, container, false);
            binding.setStateViewModel(viewModel);
            binding.placeholder.setViewModel(viewModel);
            this.binding = binding;
        }
        return this.binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // setVariable with a BR id works on either binding class without a cast; binding was
        // assigned in onCreateView, which runs first.
        binding.setVariable(BR.viewModel, infoSource);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        infoSource.start();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The outgoing bundle goes to the view model's restoreState before the superclass saves
        // its own state.
        infoSource.restoreState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause()
    {
        // The view model is paused before the superclass pause runs.
        infoSource.pause();
        super.onPause();
    }

}
