/*
 * Shows a locally stored book and turns touches on the page into page turns, bookmark toggles,
 * showing or hiding the options, and text selection. Startup runs through init: it first makes
 * sure storage permission is granted (request code 100), and only then inflates the layout and
 * fetches or creates the TeaReader model kept in a RetainedStateFragment. A new model opens the
 * book and reports back through the ReaderCallbacks methods such as onBookOpened and
 * onViewCreated. Touches on the book view go to a GestureDetectorCompat whose callbacks live here,
 * and resolveTapZone splits the screen into zones. The model's showingOptions property drives the
 * toolbar and the selected settings tab, while action modes either lock the bottom sheet for list
 * actions or offer an add-note item during text selection.
 */
package de.lorbevex.ekz.onleihe.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.databinding.DataBindingUtil;
import android.databinding.Observable;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CustomBottomSheetBehavior;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.view.ContextThemeWrapper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.PopupMenu;

import com.norveren.care_android_sdk.Care_Book;
import com.norveren.care_android_sdk.Care_EPUB;
import com.norveren.care_android_sdk.Care_Position;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.binding.WeakPropertyChangedCallback;
import de.lorbevex.ekz.onleihe.binding2.SearchFieldBindingBase;
import de.lorbevex.ekz.onleihe.binding2.TabbedMainBinding;
import de.lorbevex.ekz.onleihe.fragment.RetainedStateFragment;
import de.lorbevex.ekz.onleihe.util.ReaderPositions;
import de.lorbevex.ekz.onleihe.util.UiUtils;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.reader.items.TeaReader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Reader screen for a locally stored book. It handles taps, swipes and long presses on the page,
 * the tabbed bottom sheet, and the note and selection action modes. The TeaReader model lives in a
 * RetainedStateFragment, so it survives activity recreation.
 */
public class TeaReaderActivity extends TabBarActivity
        implements GestureDetector.OnGestureListener, TeaReader.ReaderCallbacks {

    private static final String TAG
            = TeaReaderActivity.class.getName();
    /**
     * Tag under which RetainedStateFragment.getOrCreate stores and finds the retained TeaReader,
     * so a recreated activity gets the same model back.
     */
    private static final String stateKey =
            DocumentDetailsActivity.class.getName() + "$State";

    /**
     * Stays null until storage permission is granted and init inflates the layout, which is why
     * onConfigurationChanged checks it.
     */
    private TabbedMainBinding binding;
    private GestureDetectorCompat gestureDetector;
    /**
     * Shared with the retained state fragment, so it outlives this activity instance; null before
     * permission is granted or when TeaReader.create fails.
     */
    private TeaReader readerModel;
    /**
     * Set only by setupNoteActionMode, so it refers to a text-selection action mode;
     * onAddNoteConfirmed finishes it after a note is stored.
     */
    private ActionMode actionMode;

    /**
     * Save the state of the layout before the action mode started
     */
    private int savedBottomSheetState;
    /**
     * Save the top padding of the bottom sheet before the action mode started
     */
    private int savedBottomSheetPaddingTop;

    /**
     * The book view reported through onViewCreated; onSingleTapUp uses it for link hit tests and
     * to switch long clicks on and off.
     */
    private View contentView;

    /**
     * creates an Intent to start this activity.
     *
     * @param ctx      the context from which the activity is started.
     * @param lid      the lid of the work.
     * @param title    the (main) title of the work.
     * @param subtitle the subtitle of the work or <code>null</code>.
     * @param filePath the path to the local file of the book.
     * @return the intent that can be started.
     */
    public static Intent createIntent(Context ctx, String lid, String title,
                                      String subtitle, String filePath) {
        // The extras keys written here are the ones loadReaderModel reads back.
        Intent i = new Intent(ctx, TeaReaderActivity.class);
        Bundle extras = new Bundle();
        extras.putString("lid", lid);
        extras.putString("title", title);
        // A null subtitle is left out, so getStringExtra("subtitle") later returns null for it.
        if (subtitle != null)
            extras.putString("subtitle", subtitle);
        extras.putString("filePath", filePath);
        i.putExtras(extras);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Action mode overlays the content, no title & notification bar
        supportRequestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
        // Window features are requested here, before init calls setContentView, because the
        // platform rejects feature requests made after content is set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow()
                .setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        // Does nothing visible until permission is granted; the layout is only inflated once init
        // finds no missing permission.
        init();

    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only reacts to a real portrait or landscape orientation, and only once the model and
        // layout exist, because both the peek height and the dimension resources depend on them.
        if (this.readerModel != null && binding != null && (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig
                .orientation == Configuration.ORIENTATION_PORTRAIT)) {
            CustomBottomSheetBehavior behavior =
                    CustomBottomSheetBehavior.from(binding.tabContainer);
            // The peek height comes from the EPUB or PDF dimension resource, so the collapsed
            // sheet matches the settings shown for that book type.
            final int peekHeight = (int) getResources().getDimension(
                    readerModel.isEpub() ? R.dimen.tea_reader_settings_height_epub
                            : R.dimen.tea_reader_settings_height_pdf);
            behavior.setPeekHeight(peekHeight);
            binding.titleText.setMaxLines(getResources()
                    .getInteger(R.integer.tea_reader_note_max_lines));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 100:
                // Denial wins: any entry not granted, or an empty result array as returned for an
                // interrupted request, counts as refused. If permissions is empty the loop never
                // runs and granted stays true.
                boolean granted = true;
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults.length == 0
                            || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
                if (granted) {
                    // Calling init again checks the permissions once more; since init asks for
                    // only one permission at a time, a granted READ can lead to a second request
                    // for WRITE.
                    init();
                } else {
                    final AlertDialog.Builder builder =
                            new AlertDialog.Builder(this);
                    builder.setMessage(R.string.tea_permission_grant_hint);
                    // The positive button cancels, which closes the reader; the negative button
                    // retries by running init, which asks for the permission again.
                    builder.setPositiveButton(R.string.tea_permission_grant_cancel,
                            this::onGrantCancel);
                    builder.setNegativeButton(R.string.tea_permission_grant_retry,
                            this::onGrantRetry);
                    UiUtils.showDialog(builder.create());

                }
                break;
        }
    }

    private void onGrantCancel(DialogInterface dialog, int which) {
        finish();
    }

    private void onGrantRetry(DialogInterface dialog, int which) {
        init();
    }

    private void init() {

        // Holds at most one entry: READ_EXTERNAL_STORAGE is checked first, and
        // WRITE_EXTERNAL_STORAGE only when READ is already granted.
        final List<String> permissions = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        } else if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (permissions.isEmpty()) {
            binding = DataBindingUtil.setContentView(this, R.layout.activity_tea_reader);
            // The activity is its own gesture listener; the detector is fed from onTouch and from
            // the WebView touch listener.
            gestureDetector = new GestureDetectorCompat(this, this);
            this.readerModel = loadReaderModel();
            // If TeaReader.create returned null, the layout is shown but nothing is bound and no
            // listeners are attached.
            if (readerModel != null) {
                binding.setViewModel(ThemeViewModel.getInstance(this));
                binding.setTabViewModel(readerModel);
                // The fragment manager is handed to the binding, presumably for the settings pages
                // in the view pager.
                binding.setFragment(getSupportFragmentManager());
                bindListeners(readerModel, binding);
                setupToolbar(binding);
            }
        } else {

            ActivityCompat
                    .requestPermissions(this, permissions.toArray(new String[permissions.size()]),
                            100);
        }
    }

    private TeaReader loadReaderModel() {
        // Passing the current readerModel lets getOrCreate seed a new holder with it. The holder
        // is empty on first start and already filled after recreation.
        final RetainedStateFragment<TeaReader> stateHolder =
                RetainedStateFragment.getOrCreate(
                        getSupportFragmentManager(), this.readerModel, stateKey);
        TeaReader model;
        if (stateHolder.getState() == null) {
            Intent startIntent = getIntent();
            final String lid = startIntent.getStringExtra("lid");
            final String title = startIntent.getStringExtra("title");
            final String subtitle = startIntent.getStringExtra("subtitle");
            final String filePath = startIntent.getStringExtra("filePath");
            // A new model is built from the start intent extras; subtitle may be null when
            // createIntent got none.
            model =
                    TeaReader
                            .create(getApplicationContext(), lid, title,
                                    subtitle, filePath);
            if (model != null) {
                // Set before the book opens: the open result (onBookOpened) may arrive from the
                // opening thread before this method returns.
                this.readerModel = model;
                model.openBook(new WeakReference<>(this));
                // Stored only after openBook, so a failed create leaves the holder empty and the
                // next start tries again.
                stateHolder.setState(model);
            }
        } else {
            model = stateHolder.getState();
            if (model != null) {
                // A retained model is pointed at this new activity instance; the callback
                // reference is weak, so the model does not keep the activity alive.
                model.attachView(new WeakReference<>(this));
                // The retained book is already open, so the tab trimming that onBookAttached does
                // for a fresh book is done here directly.
                this.updateForBookType(model.isEpub());
            }
        }
        return model;
    }

    private void bindListeners(TeaReader readerModel,
                               final TabbedMainBinding binding) {
        binding.setBackClickListener(this::onCloseClick);
        binding.setFabClickListener(this::showNoteMenu);
        // Tab and pager are kept in step both ways, and each side records the position in the
        // model as currentSettingsTab so it can be restored when the options are shown again.
        binding.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                readerModel.setCurrentSettingsTab(tab.getPosition());
                binding.viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        binding.viewPager.addOnPageChangeListener(
                new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        readerModel.setCurrentSettingsTab(position);
                        final TabLayout.Tab tab =
                                binding.tabLayout.getTabAt(position);
                        if (tab != null) {
                            // Selecting the tab fires onTabSelected, which sets the pager to the
                            // same position again; that does nothing because the pager is already
                            // there.
                            tab.select();
                        }
                    }
                });
        // Runs on every init, because a retained model outlives each activity instance and its
        // views.
        readerModel.addOnPropertyChangedCallback(
                new WeakPropertyChangedCallback<>(this, this::onReaderPropertyChanged));

        CustomBottomSheetBehavior.from(binding.tabContainer)
                .setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(final View bottomSheet,
                                               final int newState) {
                        // The bottom sheet state is handed to the model.
                        readerModel.setOptionBottomSheetState(newState);
                    }

                    @Override
                    public void onSlide(final View bottomSheet,
                                        final float slideOffset) {
                    }
                });
    }

    private void onCloseClick(View v) {
        confirmClose();
    }

    private void onReaderPropertyChanged(final TeaReaderActivity context,
                                         final Observable sender,
                                         final int propertyId) {
        // Only showingOptions is handled; other property changes are ignored.
        final TeaReader readerModel = (TeaReader) sender;
        switch (propertyId) {
            case BR.showingOptions:
                if (readerModel.isShowingOptions()) {
                    // Restores the last remembered settings tab without animation whenever the
                    // options become visible.
                    selectTab(readerModel.getCurrentSettingsTab(), false);
                }
                // Posted to the UI thread because the toolbar is a view and the property change
                // may not arrive on it.
                runOnUiThread(context::updateToolbarVisibility);
                break;
        }
    }

    private void setupToolbar(TabbedMainBinding binding) {
        setSupportActionBar(binding.toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Cleared first so that invalidating the menu does not add the reader items twice.
        menu.clear();
        getMenuInflater().inflate(R.menu.tea_reader, menu);
        menu.findItem(R.id.btn_reader_to_search).setOnMenuItemClickListener(
                this::onSearchMenuClick);
        return true;
    }

    private boolean onSearchMenuClick(MenuItem menuItem) {
        startActivity(new Intent(this, TeaReaderSearchActivity.class));
        return true;
    }

    @Override
    public void onBackPressed() {
        confirmClose();
    }

    @Override
    protected void onPause() {
        // When the activity is finishing, the retained book fragment is removed and the model
        // paused, so neither outlives the reader. A plain pause, such as opening search, only
        // clears the ReaderPositions cache.
        if (isFinishing()) {
            final FragmentManager supportFragmentManager =
                    getSupportFragmentManager();
            final Fragment readerFragment =
                    supportFragmentManager
                            .findFragmentByTag("teaReaderFragment");
            if (readerFragment != null) {
                final FragmentTransaction transaction =
                        supportFragmentManager
                                .beginTransaction();
                transaction.remove(readerFragment);
                transaction.commit();
            }
            if (readerModel != null) {
                readerModel.pause();
            }
        } else {
            ReaderPositions.clearCache();
        }
        super.onPause();
    }

    /**
     * Selects the tab at once and moves the pager 100 ms later, posted on a Handler bound to the
     * calling thread's looper. A missing tab at that index, for example one removed for PDFs, does
     * nothing.
     */
    public void selectTab(int index, final boolean animate) {
        final TabLayout.Tab tab = binding.tabLayout
                .getTabAt(index);
        if (tab != null) {
            tab.select();
            new Handler()
                    .postDelayed(
                            // switch the page after a short delay
                            () -> setCurrentPage(index, animate), 100);
        }
    }

    private void setCurrentPage(final int index, final boolean animate) {
        binding.viewPager.setCurrentItem(index, animate);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Only action modes other than text selection get this treatment. The sheet's padding and
        // state are saved first, then the sheet is expanded and locked together with the pager so
        // it cannot be collapsed or swiped while the list action is running.
        boolean result = super.onCreateActionMode(mode, menu);
        if (readerModel != null && !readerModel.isTextSelectionMode()) {
            binding.tabLayout.setVisibility(View.GONE);
            binding.executePendingBindings();
            final View tabContainer = binding.tabContainer;
            savedBottomSheetPaddingTop = tabContainer.getPaddingTop();
            tabContainer.setPadding(tabContainer.getPaddingLeft(), 0,
                    tabContainer.getPaddingRight(),
                    tabContainer.getPaddingBottom());

            final CustomBottomSheetBehavior behavior =
                    CustomBottomSheetBehavior.from(tabContainer);
            // Read before the sheet is forced to expanded, so onDestroyActionMode can put back the
            // state the user had.
            savedBottomSheetState = behavior.getState();
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            behavior.setLocked(true);
            binding.viewPager.setLocked(true);
            readerModel.setListActionMode(true);
        }
        return result;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Mirrors onCreateActionMode using the saved padding and state. It relies on the
        // text-selection flag having the same value as when the mode started.
        if (readerModel != null && !readerModel.isTextSelectionMode()) {
            binding.tabLayout.setVisibility(View.VISIBLE);
            binding.executePendingBindings();
            final View tabContainer = binding.tabContainer;
            tabContainer.setPadding(tabContainer.getPaddingLeft(),
                    savedBottomSheetPaddingTop,
                    tabContainer.getPaddingRight(),
                    tabContainer.getPaddingBottom());

            final CustomBottomSheetBehavior behavior =
                    CustomBottomSheetBehavior.from(tabContainer);
            behavior.setState(savedBottomSheetState);
            behavior.setLocked(false);
            binding.viewPager.setLocked(false);
            readerModel.setListActionMode(false);
        }
        super.onDestroyActionMode(mode);
    }

    private void confirmClose() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(
                this);
        builder.setMessage(R.string.tea_close);
        builder.setNegativeButton(R.string.cancel, TeaReaderActivity::dismissCloseDialog);
        builder.setPositiveButton(R.string.yes, this::finishOnConfirm);
        UiUtils.showDialog(builder.create());
    }

    private static void dismissCloseDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void finishOnConfirm(DialogInterface dialog, int which) {
        finish();
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        updateToolbarVisibility();
    }

    private void updateToolbarVisibility() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (readerModel != null) {
                // The toolbar is shown only while the options are open and no action mode is
                // active, as tracked by the inherited actionModeActive flag. With no model the bar
                // is left as it is.
                if (readerModel.isShowingOptions() && !actionModeActive) {
                    actionBar.show();
                } else {
                    actionBar.hide();
                }
            }
        }
    }

    @Override
    public void onBookAttached(final Care_Book book) {
        // An EPUB keeps all tabs; any other book type loses the tabs that removeUnsupportedTabs
        // drops.
        this.updateForBookType((book instanceof Care_EPUB));
    }

    @Override
    public void onBookOpened() {
        if (readerModel != null && readerModel.getBook() != null) {
            final FragmentManager supportFragmentManager =
                    getSupportFragmentManager();
            final Fragment readerFragment =
                    supportFragmentManager
                            .findFragmentByTag("teaReaderFragment");
            // On first open, the book's own fragment is added and retained under the tag that
            // onPause also looks up. commitAllowingStateLoss avoids an exception if the callback
            // arrives after the state is saved. When the retained fragment is already there, the
            // book is only moved back to the model's current page.
            if (readerFragment == null) {
                final Fragment bookFragment =
                        readerModel.getBook()
                                .getFragment();
                bookFragment.setRetainInstance(true);
                final FragmentTransaction transaction =
                        supportFragmentManager
                                .beginTransaction();
                transaction.add(
                        R.id.readerFragmentContainer, bookFragment,
                        "teaReaderFragment").commitAllowingStateLoss();
            } else {
                readerModel.goToPosition(
                        new Care_Position(
                                readerModel.getCurrentPage()
                        )
                );
            }

        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(final View view) {
        contentView = view;
        contentView.setClickable(true);
        contentView.setFocusable(true);
        // Only a WebView gets long-click and touch handlers here; other book views rely on onTouch
        // from the callbacks.
        if (contentView instanceof WebView) {
            final WebView webView = (WebView) contentView;
            webView.setLongClickable(true);
            webView.setOnLongClickListener(this::onWebViewLongClick);
            webView.setOnTouchListener(this::onWebViewTouch);
        }
    }

    private boolean onWebViewLongClick(View v) {
        // Returning true consumes the long click and so blocks the WebView's own handling, except
        // while text selection mode is on. The gesture detector still sees the touches and runs
        // onLongPress.
        return readerModel == null || !readerModel.isTextSelectionMode();
    }

    private boolean onWebViewTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (readerModel != null) {
            if (readerModel.isTextSelectionMode()) {
                // Any touch during text selection drops the current selection before the gesture
                // is processed.
                readerModel.setCurrentTextSelection(null);
            }
            return gestureDetector.onTouchEvent(event);
        }
        return false;
    }

    @Override
    public void onAuthenticationCancelled() {
        finish();
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        super.onSupportActionModeStarted(mode);

        // Only text-selection action modes get the add-note item; other modes are handled in
        // onCreateActionMode.
        if (readerModel != null && readerModel.isTextSelectionMode()) {
            setupNoteActionMode(mode);
        }
        updateToolbarVisibility();
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
        if (contentView != null) {
            contentView.clearFocus();
        }

        if (readerModel != null) {
            // Ending any action mode also ends text selection mode, which re-enables taps, flings
            // and long presses in the gesture handlers.
            readerModel.setTextSelectionMode(false);
        }

        super.onSupportActionModeFinished(mode);
        updateToolbarVisibility();

    }

    @Override
    public boolean onSingleTapUp(final MotionEvent e) {
        // Taps are ignored while text is being selected or the model is busy; an open note takes
        // the tap only to close it.
        if (readerModel == null || readerModel.isTextSelectionMode() || readerModel
                .isBusy()) {
            return false;
        }
        if (readerModel.isShowingNote()) {
            readerModel.setShowingNote(false);
            return true;
        }
        if (contentView instanceof WebView && !readerModel
                .isShowingOptions()) {
            // Check if we've tapped an image or a link.
            WebView webView = (WebView) contentView;
            WebView.HitTestResult result = webView.getHitTestResult();

            // Link and image-link taps return false so the WebView can handle them instead of
            // turning the page.
            if (result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE
                    || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                // img or a links are not handled by this gesture.
                return false;
            }
        }
        // Zones follow resolveTapZone. Left turns back and right turns forward. The upper-right
        // corner toggles a bookmark only while the options are hidden. The center shows or hides
        // the options, and the undefined upper-left corner does nothing.
        final TapZone tapZone = resolveTapZone(e.getX(), e.getY());
        switch (tapZone) {
            case prevPage:
                readerModel.previousPage();
                return true;
            case nextPage:
                readerModel.nextPage();
                return true;
            case bookmark:
                if (!readerModel.isShowingOptions()) {
                    readerModel.toggleBookmark();
                    return true;
                }
                break;
            case center:
                final boolean showToolbar =
                        !readerModel
                                .isShowingOptions();

                // Long click is only enabled while the toolbar is hidden.
                if (contentView instanceof WebView) {
                    // The new options state also sets long clicks on the WebView: enabled when the
                    // options get hidden, disabled when they are shown.
                    contentView.setLongClickable(!showToolbar);
                }
                readerModel.setShowingOptions(showToolbar);
                return false;
            default:
                return false;
        }
        // A bookmark-zone tap while the toolbar is shown turns the page.
        readerModel.nextPage();
        return true;
    }

    @Override
    public boolean onDown(final MotionEvent e) {
        // Not handled
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        // Not handled
        return false;
    }

    @Override
    public void onShowPress(final MotionEvent e) {
        // Not handled
    }

    @Override
    public void onLongPress(final MotionEvent e) {
        // Text selection can start only on a plain page: no options, no open note, and not already
        // selecting.
        if (readerModel == null || readerModel.isShowingOptions() ||
                readerModel.isShowingNote() || readerModel.isTextSelectionMode()) {
            return;
        }
        readerModel.setTextSelectionMode(true);
        if (readerModel.isEpub()) {
            // For EPUBs the action mode starts only on API 23 and newer; on older versions only
            // the selection mode flag is set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                startSupportActionMode(this);
            }
        } else {
            startSupportActionMode(TeaReaderActivity.this);
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {

        if (readerModel == null || readerModel.isTextSelectionMode() ||
                readerModel.isShowingNote()) {
            return false;
        }

        float distanceX = e2.getX() - e1.getX();
        float distanceY = e2.getY() - e1.getY();
        // A fling counts only if it is mostly horizontal and both its distance and speed pass 50.
        // Example: from x=500 to x=300 with a vertical move of 30 gives distanceX=-200, so the
        // page turns forward; moving from 300 to 500 turns back.
        if (Math.abs(distanceX) > Math.abs(distanceY)
                && Math.abs(distanceX) > 50
                && Math.abs(velocityX) > 50) {
            // Swipe horizontal
            if (distanceX > 0) {
                // Left to right swipe
                readerModel.previousPage();
                return true;
            } else {
                // Right to left swipe
                readerModel.nextPage();
                return true;
            }
        }
        return false;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * undefined is returned for the upper-left corner and when no window manager is available.
     */
    private enum TapZone {undefined, prevPage, nextPage, bookmark, center}

    /**
     * Measures the default display, not the touched view. The middle 40 percent of the width is
     * center, and the top 150 pixels of the side strips split off the corners. Example at 1080 px
     * wide: left=324 and right=756. x=500 is center; x=100, y=800 is prevPage; x=900, y=800 is
     * nextPage; x=900, y=100 is bookmark; x=100, y=100 is undefined.
     */
    private TapZone resolveTapZone(float x, float y) {
        TapZone tapZone = TapZone.undefined;
        final WindowManager wm =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return tapZone;
        }

        final Display display = wm.getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        final float width =
                size.x;
        final float height =
                size.y;
        float shrinkedWidth = width * 0.6f;
        float shrinkedHeight = height * 0.6f;

        float left = shrinkedWidth / 2;
        float right = width - left;
        float top = shrinkedHeight / 2;
        float bottom = height - top;

        Log.d(TAG, "X:" + x + "/ Y:" + y);
        Log.d(TAG, "left:" + left + "/ top:" + top
                + "right:" + right + "/ bottom:" + bottom
                + "/ shrinkedWidth:" + shrinkedWidth + "/ shrinkedHeight"
                + shrinkedHeight);

        if (x >= left && x <= right) {
            // Tap was in the center.
            tapZone = TapZone.center;
        } else if (x < left && y > 150) {
            // Tap was on the left side.
            tapZone = TapZone.prevPage;
        } else if (x > width - right && y > 150) {
            // Tap was on the right side.
            tapZone = TapZone.nextPage;
        } else if (x > width - right && y <= 150) {
            // Tap was in the upper right corner.
            tapZone = TapZone.bookmark;
        }
        return tapZone;
    }

    private void setupNoteActionMode(final ActionMode mode) {
        this.actionMode = mode;
        final Menu menu = mode.getMenu();
        // For EPUBs, any items already in the mode's menu are removed, leaving only add note; for
        // other books the item is appended.
        if (readerModel != null && readerModel.isEpub()) {
            menu.clear();
        }
        final MenuItem addNoteItem =
                menu.add(R.string.tea_reader_add_note);
        addNoteItem.setIcon(
                R.drawable.ic_overview_notes_list);
        addNoteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        addNoteItem.setOnMenuItemClickListener(this::onAddNoteClick);

    }

    private boolean onAddNoteClick(MenuItem item) {
        if (readerModel != null) {
            // A note needs a selection; without one, a notice is shown instead of the input
            // dialog.
            if (readerModel.getCurrentTextSelection() != null) {
                showAddNoteDialog();
            } else {
                showNoTextSelectedNotice();
            }
        }
        return true;
    }

    private void showAddNoteDialog() {
        final SearchFieldBindingBase noteBinding =
                DataBindingUtil.inflate(
                        LayoutInflater.from(this), R.layout.fragment_tea_reader_note, null, false);
        noteBinding.setItem(ThemeViewModel.getInstance(this));
        final AlertDialog dialog =
                new AlertDialog.Builder(this).setTitle(R.string.tea_reader_add_note).setView(
                        noteBinding.getRoot()).setPositiveButton(R.string.tea_reader_add_note_btn,
                        (di, which) -> onAddNoteConfirmed(noteBinding, di,
                                which)).setNegativeButton(R.string.cancel,
                        TeaReaderActivity::dismissAddNoteDialog).create();
        UiUtils.showDialog(dialog);
        // The button is read after showDialog and starts disabled. The watcher enables it while
        // the field holds at least one character, so an empty note cannot be confirmed.
        final Button actionBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        actionBtn.setEnabled(false);
        noteBinding.inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start
                    , final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start
                    , final int before, final int count) {
                actionBtn.setEnabled(s.length() > 0);
            }

            @Override
            public void afterTextChanged(final Editable s) {
            }
        });

    }

    private void onAddNoteConfirmed(final SearchFieldBindingBase noteBinding,
                                    final DialogInterface dialog, final int which) {
        if (readerModel != null) {
            // The note text is stored by the annotation controller. Finishing the action mode then
            // ends text selection through onSupportActionModeFinished.
            readerModel.getAnnotationController().addAnnotation(noteBinding.inputField.getText().toString
                    ());
            dialog.dismiss();
            if (actionMode != null) {
                actionMode.finish();
            }
        }
    }

    private static void dismissAddNoteDialog(final DialogInterface dialog,
                                             final int which) {
        dialog.dismiss();
    }


    private void showNoTextSelectedNotice() {
        UiUtils.showDialog(new AlertDialog.Builder(this).setTitle(
                R.string.notice).setMessage(
                R.string.tea_reader_add_note_no_text_selected).setNeutralButton(
                R.string.ok, TeaReaderActivity::dismissNoticeDialog).create());
    }

    private static void dismissNoticeDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void showNoteMenu(final View view) {
        // The popup menu is themed through a ContextThemeWrapper around the anchor view's context.
        final PopupMenu noteMenu =
                new PopupMenu(new ContextThemeWrapper(
                        view.getContext(), R.style.TeaReaderPopupMenuStyle),
                        view);
        MenuInflater inflater = noteMenu.getMenuInflater();
        inflater.inflate(R.menu.tea_reader_note, noteMenu.getMenu());
        noteMenu.setOnMenuItemClickListener(
                (item) -> onNoteMenuItemClick(view, item));
        noteMenu.show();

    }

    private boolean onNoteMenuItemClick(final View context, MenuItem item) {
        boolean result = false;
        // menu_delete is the only handled item; any other returns false.
        switch (item.getItemId()) {
            case R.id.menu_delete:
                showDeleteNoteDialog(context);
                result = true;
                break;
        }
        return result;
    }

    private void showDeleteNoteDialog(final View view) {
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(
                        view.getContext());
        builder.setTitle(getString(R.string.tea_note_delete));
        builder.setMessage(getString(R.string.tea_note_delete_ask));
        builder.setPositiveButton(R.string.ok, this::onDeleteNoteConfirmed);
        builder.setNegativeButton(R.string.cancel, TeaReaderActivity::dismissDeleteDialog);
        UiUtils.showDialog(builder.create());
    }

    private void onDeleteNoteConfirmed(final DialogInterface dialog,
                                       final int which) {
        if (readerModel != null) {
            // Confirming the delete hands off to the model's commitAnnotation; cancelling only
            // dismisses the dialog.
            readerModel.commitAnnotation();
        }
    }

    private static void dismissDeleteDialog(final DialogInterface dialog,
                                            final int which) {
        dialog.dismiss();
    }

    private void updateForBookType(final boolean isEpub) {
        // Posted to the UI thread because onBookAttached may be called from the reader's callback
        // thread and tabs are views.
        runOnUiThread(() -> {
            removeUnsupportedTabs(isEpub);
        });
    }

    private void removeUnsupportedTabs(final boolean isEpub) {
        // Remove the unsupported tabs
        if (!isEpub) {
            // Index 4 is removed before index 1, because removing 1 first would shift the later
            // tab down to index 3. With tabs 0 to 4, tabs 0, 2 and 3 remain. Each null check keeps
            // a second call from removing further tabs.
            if (binding.tabLayout.getTabAt(4) != null) {
                binding.tabLayout.removeTabAt(4);
            }
            if (binding.tabLayout.getTabAt(1) != null) {
                binding.tabLayout.removeTabAt(1);
            }
        }
    }

}
