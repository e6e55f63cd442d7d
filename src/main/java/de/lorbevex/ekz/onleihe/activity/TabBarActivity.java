/*
 * Base activity that keeps a toolbar and an optional tab bar in step with the shared
 * ThemeViewModel and with its own tab-bar visibility flag. Visibility changes, state restore, and
 * the start and end of an action mode all go through setTabBarVisible or scheduleTabBarUpdate.
 * These defer the view work to the next Choreographer frame, where updateTabBar applies the
 * indicator colour, shows or hides the tabs and sets the toolbar's scroll flags. Theme changes
 * reach refreshTabBar through a callback that is registered on the first getViewModel call and
 * removed in onDestroy. Media keys are forwarded to the footer audio player when one is attached
 * and has a service.
 */
package de.lorbevex.ekz.onleihe.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.Choreographer;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.binding.WeakPropertyChangedCallback;
import de.lorbevex.ekz.onleihe.fragment.FooterAudioPlayerFragment;
import de.lorbevex.ekz.onleihe.util.ErrorHelper;
import de.lorbevex.ekz.onleihe.util.UiUtils;
import de.lorbevex.ekz.onleihe.util.services.AudioPlayerService;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.audioplayer.AudioPlayerPresenter;

/**
 * This is a convenient {@link android.app.Activity} base-class for all activities,
 * that has a {@link Toolbar} and a {@link TabLayout}.
 */
public abstract class TabBarActivity extends AppCompatActivity implements ActionMode.Callback {

    /**
     * Each notification this callback delivers calls refreshTabBar on the target activity.
     */
    private static class TabBarCallback extends WeakPropertyChangedCallback<TabBarActivity, ThemeViewModel> {
        
        TabBarCallback(TabBarActivity target) {
            super(target, null);
        }

        @Override
        public void onPropertyChanged(TabBarActivity target, ThemeViewModel sender, int propertyId) {
            target.refreshTabBar();
        }
    }

    private TabBarCallback propertyCallback;
    private boolean tabBarVisible;
    protected boolean actionModeActive;
    private ThemeViewModel viewModel;
    /**
     * Created once per activity, so scheduleTabBarUpdate can remove a pending post of the same
     * object before posting it again.
     */
    private final Choreographer.FrameCallback frameCallback;

    public TabBarActivity() {
        super();
        frameCallback = frameTimeNanos -> updateTabBar(frameTimeNanos);
        propertyCallback = new TabBarCallback(this);
    }

    /**
     * Runs on the frame after it was scheduled and reads tabBarVisible at that moment, not at
     * scheduling time, so several changes within one frame end in one update with the last value.
     * Nothing happens when the layout has no R.id.tabs view.
     */
    private void updateTabBar(long frameTimeNanos) {
        final TabLayout tabLayout = getTabLayout();
        if (tabLayout != null) {
            tabLayout.setSelectedTabIndicatorColor(getViewModel().secondaryColor.get());
            tabLayout.setVisibility(tabBarVisible ? View.VISIBLE : View.GONE);
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                final ViewGroup.LayoutParams layoutParams = toolbar.getLayoutParams();
                if (layoutParams instanceof AppBarLayout.LayoutParams) {
                    final AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) layoutParams;
                    // With the tabs shown, the toolbar scrolls away with the content, comes back
                    // on any downward scroll and snaps fully in or out; flags of 0 pin it in place
                    // when the tabs are hidden.
                    if (tabBarVisible) {
                        params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                                | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
                                | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
                    } else {
                        params.setScrollFlags(0);
                    }
                    // Setting the params again makes the toolbar apply the changed scroll flags.
                    toolbar.setLayoutParams(params);
                }
            }
        }
    }

    /**
     * Fetches the instance lazily and registers the theme callback only on that first fetch,
     * because later calls find viewModel already set. If the first call comes after destruction,
     * the callback is not added, so nothing stays registered past the removal in onDestroy.
     */
    public ThemeViewModel getViewModel() {
        if (viewModel == null) {
            viewModel = ThemeViewModel.getInstance(this);
            if (!this.isDestroyed()) {
                viewModel.addOnPropertyChangedCallback(propertyCallback);
            }
        }
        return viewModel;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Without saved state the flag keeps its field default of false, so the tabs start hidden
        // until something calls setTabBarVisible(true).
        if (savedInstanceState != null) {
            tabBarVisible = savedInstanceState.getBoolean("tabBarVisible", false);
        }
        // Deferred to the next frame, so the tabs and toolbar found by id match the restored flag.
        scheduleTabBarUpdate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Skipped when getViewModel was never called, because then no callback was added.
        if (viewModel != null) {
            viewModel.removeOnPropertyChangedCallback(propertyCallback);
        }
    }

    /**
     * refresh the bar.
     */
    protected void refreshTabBar() {
        // Updates only the indicator colour and the options menu; tab visibility and the toolbar
        // scroll flags are left to updateTabBar.
        final TabLayout tabLayout = getTabLayout();
        if (tabLayout != null) {
            tabLayout.setSelectedTabIndicatorColor(getViewModel().secondaryColor.get());
        }
        invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button acts as back, which pairs with setTitles turning on the up arrow.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result for request code 1893 that carries an "errormessage" extra is handled; the
        // message is localized and shown in an error dialog whose OK button just dismisses it.
        if (requestCode == 1893
                && data != null && data.hasExtra("errormessage")) {
            final String message = ErrorHelper.localizeMessage(getApplicationContext(),
                    data.getStringExtra("errormessage"));

            UiUtils.showDialog(new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, TabBarActivity::dismissDialog)
                    .create());

        }
    }

    private static void dismissDialog(DialogInterface dialog,
                                      @SuppressWarnings("unused") int which) {
        dialog.dismiss();
    }

    public void setTitles(String title, String subTitle) {
        final ActionBar actionBar = getSupportActionBar();
        final View toolbar = findViewById(R.id.toolbar);
        // Titles are dropped silently when there is no support action bar or the toolbar is not
        // visible.
        if (actionBar != null && toolbar != null && toolbar.getVisibility() == View.VISIBLE) {
            actionBar.setTitle(title);
            actionBar.setSubtitle(subTitle);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public void showActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        // The first call installs the layout's toolbar as the support action bar; later calls only
        // show it again.
        if (actionBar == null) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        } else {
            actionBar.show();
        }
    }

    public void hideActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    public void setTabBarVisible(boolean visible) {
        // Scheduling only on a real change avoids redundant frame posts.
        if (tabBarVisible != visible) {
            tabBarVisible = visible;
            scheduleTabBarUpdate();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onPostCreate reads back.
        outState.putBoolean("tabBarVisible", tabBarVisible);
    }

    private void scheduleTabBarUpdate() {
        final Choreographer choreographer = Choreographer.getInstance();
        // Removing first keeps at most one pending post of this callback, so repeated requests
        // before the next frame collapse into a single update.
        choreographer.removeFrameCallback(frameCallback);
        choreographer.postFrameCallback(frameCallback);
    }

    public TabLayout getTabLayout() {
        // Returns null when the layout has no R.id.tabs view; callers check for that.
        return (TabLayout) findViewById(R.id.tabs);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A presenter is built fresh for each key press, and only when the footer fragment is
        // attached and has a service. The fragment in this slot must be a
        // FooterAudioPlayerFragment, or the cast throws.
        final Fragment footerFragment = getSupportFragmentManager().findFragmentById(R.id.audio_footer_player);
        final AudioPlayerPresenter presenter;
        if (footerFragment != null && footerFragment.isAdded()) {
            final FooterAudioPlayerFragment footerFrg = (FooterAudioPlayerFragment) footerFragment;
            final AudioPlayerService service = footerFrg.getAudioPlayerService();
            if (service != null) {
                presenter = AudioPlayerPresenter.create(this, footerFrg, service);
            } else {
                presenter = null;
            }
        } else {
            presenter = null;
        }
        // Once a presenter exists, each of the five listed media keys is consumed; any other key,
        // or any key without a presenter, goes to the default handling.
        if (presenter != null) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    presenter.onNextClicked(null);
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    presenter.onShuffleClicked(null);
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    presenter.onPause();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    presenter.onPlay();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    presenter.onPrevClicked(null);
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    // hides the action bar and the tab bar while the action mode is shown
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Returning true lets the action mode start; the flag tells subclasses that the bars are
        // hidden.
        actionModeActive = true;
        hideActionBar();
        setTabBarVisible(false);
        return actionModeActive;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework that the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // No action item is handled here, so every click reports false.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // On exit the tab bar is made visible, whatever its state was before the action mode.
        showActionBar();
        setTabBarVisible(true);
        actionModeActive = false;
    }
}
