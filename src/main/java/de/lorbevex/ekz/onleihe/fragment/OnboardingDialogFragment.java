/*
 * Shows the onboarding pager as a fixed-size dialog that cannot be cancelled, and records when the
 * user leaves it. onCreateView builds the data-bound pager, keeps its page in step with the
 * current page of OnboardingPresenter and wires the skip, back and next buttons. Skip and back log
 * a tracking event and call finish, which stores the done flag and closes the dialog or the host
 * activity. The instance is retained across configuration changes, so the presenter created once
 * in onCreateView keeps the current page.
 */
package de.lorbevex.ekz.onleihe.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.adapter.OnboardingPagerAdapter;
import de.lorbevex.ekz.onleihe.binding2.OnboardingBaseBinding;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;
import de.lorbevex.ekz.onleihe.util.prefs.GoogleAnalyticsTracker;
import de.lorbevex.ekz.onleihe.util.prefs.TrackingEvent;
import de.lorbevex.ekz.onleihe.viewmodel.OnboardingPresenter;

public class OnboardingDialogFragment extends DialogFragment {

    private OnboardingPresenter presenter;
    /**
     * Set in onCreateView; finish does nothing while it is still null.
     */
    private PreferenceStore mStorageUtil;

    public OnboardingDialogFragment() {
        // Retaining the instance keeps the presenter across recreation; onDestroyView checks this
        // flag.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getContext();
        View content = LayoutInflater.from(context)
                .inflate(R.layout.fragment_onboarding, null);
        Dialog dialog = new Dialog(context, R.style.ThemeOverlay_AppCompat_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        // Back presses and taps outside cannot close the dialog, so only finish dismisses it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null) {
            // Width and height come from dimension resources; any exception while sizing is
            // ignored and the window keeps its default layout.
            try {
                dialog.getWindow()
                        .setLayout(getResources().getDimensionPixelSize(R.dimen.onboarding_width),
                                getResources().getDimensionPixelSize(R.dimen.onboarding_height));
            } catch (Exception ex) {
            }
        }
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (presenter != null) {
            presenter.restoreState(outState);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (presenter != null) {
            presenter.pause();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {
        final Context context = getContext();
        // Without a context no view is built and mStorageUtil stays null.
        if (context == null) {
            return null;
        }
        mStorageUtil = PreferenceStore.create(context);
        final OnboardingBaseBinding binding = DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.fragment_onboarding, null, false);
        // A retained instance reuses its presenter, so the saved bundle is handed over only when a
        // new presenter is made.
        if (presenter == null) {
            presenter = new OnboardingPresenter(context);
            if (savedInstanceState != null) {
                presenter.saveState(savedInstanceState);
            }
        }
        binding.setViewModel(presenter);
        binding.viewPager.setAdapter(new OnboardingPagerAdapter(getChildFragmentManager()));
        // The pager opens on the presenter's page, and onPageSelected writes every swipe back to
        // it, so the two stay in step.
        binding.viewPager.setCurrentItem(presenter.getCurrentPage());
        binding.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                binding.getViewModel().setCurrentPage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {
            }
        });
        // Skip logs the SKIPPED parameter as "true" and back logs it as "false"; both then call
        // finish.
        binding.skipButton.setOnClickListener((View v) -> this.onSkipClicked(context, v));
        binding.backButton.setOnClickListener((View v) -> this.onFinishClicked(context, v));
        binding.nextButton.setOnClickListener((View v) -> onNextPage(binding, v));
        // switch to portrait mode on smartphones
        if (!getResources().getBoolean(R.bool.reader_landscape_layout)
                && getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        return binding.getRoot();
    }

    private void onSkipClicked(final Context context, View v) {
        GoogleAnalyticsTracker.getInstance(context)
                .onEvent(new TrackingEvent(TrackingEvent.EventType.ONBOARDING_SKIPPED, TrackingEvent.EventParameter.SKIPPED, String.valueOf(true)));
        finish();
    }

    private void onFinishClicked(Context context, View view) {
        GoogleAnalyticsTracker.getInstance(context)
                .onEvent(new TrackingEvent(TrackingEvent.EventType.ONBOARDING_SKIPPED, TrackingEvent.EventParameter.SKIPPED, String.valueOf(false)));
        finish();
    }

    private static void onNextPage(OnboardingBaseBinding binding, View view) {
        // Example: on page 2, next sets the presenter to 3 and moves the pager there; the pager's
        // onPageSelected then stores 3 again.
        binding.getViewModel().setCurrentPage(binding.getViewModel().getCurrentPage() + 1);
        binding.viewPager.setCurrentItem(binding.getViewModel().getCurrentPage());

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            presenter.saveState(savedInstanceState);
        }
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // For a retained dialog, clearing the dismiss message stops the window's teardown during a
        // configuration change from dismissing the fragment.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    public void finish() {
        if (mStorageUtil == null) {
            return;
        }
        // The flag is written as the string "true" under the "onboardingdone" key before anything
        // closes.
        mStorageUtil.putString("onboardingdone", String.valueOf(true));
        // When shown as a dialog it is dismissed; without a dialog the host activity is finished
        // instead.
        if (getDialog() != null) {
            getDialog().dismiss();
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
