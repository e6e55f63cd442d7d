/*
 * Runs the book-reading screen: it asks ReaderFactory to create a reader for a ContentRecord, and
 * once creation succeeds it wires that reader to the page gesture layout, to its navigation
 * listeners and to the activity's event manager. A LoadState field guards against late async
 * results: after a back press sets CLOSED, a reader that arrives is closed instead of attached.
 * The options menu switches between normal items and a search mode whose SearchView hands queries
 * to the activity's SearchFragment. Reader state is saved on pause, stop, back navigation, page
 * start and close, and the bookmark menu item follows page changes and record notifications.
 */
package de.lorbevex.ekz.onleihe.reader.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.lorbevex.ekz.onleihe.interfaces.utils.JNIReaderBridge;
import de.lorbevex.ekz.onleihe.reader.R;
import de.lorbevex.ekz.onleihe.reader.ReaderMainActivity;
import de.lorbevex.ekz.onleihe.reader.ReaderSettings;
import de.lorbevex.ekz.onleihe.reader.loan.ContentRecord;
import de.lorbevex.ekz.onleihe.reader.reader.ReaderBase;
import de.lorbevex.ekz.onleihe.reader.reader.ReaderFactory;
import de.lorbevex.ekz.onleihe.reader.reader.ReaderNavigation;
import de.lorbevex.ekz.onleihe.reader.reader.ui.PageOverlayController;
import de.lorbevex.ekz.onleihe.reader.reader.ui.RMSDKPageLayout;
import de.lorbevex.ekz.onleihe.reader.reader.ui.dialog.InputDialog;
import de.lorbevex.ekz.onleihe.reader.reader.ui.theme.ReadingTheme;
import de.lorbevex.ekz.onleihe.reader.rmsdk.RMSDKEventManager;
import de.lorbevex.ekz.onleihe.reader.rmsdk.RMSDKWrapperCallbackParam;
import de.lorbevex.ekz.onleihe.reader.rmsdk.Types;
import de.lorbevex.ekz.onleihe.reader.rmsdk.async.ReaderCreateCallback;

import java.util.Observable;
import java.util.Observer;

/**
 * Implements NavigationListener so page callbacks arrive once openBook adds it to the reader's
 * navigation, and EventListener so the activity's event manager can deliver SDK messages after
 * registration.
 */
public class ReaderViewFragment extends BaseReaderFragment
        implements ReaderNavigation.NavigationListener, RMSDKEventManager.EventListener {


    /**
     * Only sets a flag; the paint happens in onHiddenChanged when the fragment becomes visible
     * again with a reader present, which then clears the flag.
     */
    public void requestRepaint() {
        needsRepaint = true;
    }


    public interface ReaderViewListener {


    }

    /**
     * Set by requestRepaint and consumed, then reset, by onHiddenChanged.
     */
    private boolean needsRepaint = false;

    /**
     * The loan currently shown. loadContent sets it and closeBook nulls it; saveReaderState and
     * the creation callback both read it.
     */
    private ContentRecord record;
    /**
     * Assigned only in the creation callback on success and cleared in closeBook, so many methods
     * check it for null because creation is asynchronous.
     */
    private ReaderBase reader;

    /**
     * Kept from onCreateOptionsMenu so later bookmark and search-mode updates can find items;
     * setSearchMode reads it without a check, so it assumes the menu has been created.
     */
    private Menu menu;
    private ReaderViewListener listener;
    private RMSDKPageLayout pageLayout;

    /**
     * Fetched from the activity each time the search icon is tapped; closeBook checks it for null
     * because search may never have been opened.
     */
    private SearchFragment searchController;
    private SearchView searchView;
    /**
     * Last trimmed text seen by onQueryTextChange. It starts empty, so the equals comparison there
     * never runs on null.
     */
    private String searchQuery = "";

    /**
     * One instance is added to each record that gets opened; closeBook removes it again through
     * deleteObservers on the record.
     */
    private BookmarkObserver bookmarkObserver;

    private BookmarkMenuController bookmarkHelper;


    /**
     * The bookmark helper receives mCustomTheme as it is at construction; onThemeChanged later
     * updates only the layout and the reader.
     */
    public ReaderViewFragment() {
        this.bookmarkObserver = new BookmarkObserver();
        this.drawerAdapter = new DrawerAdapter(this);
        this.bookmarkHelper = new BookmarkMenuController(this, this.mCustomTheme);
        this.title = "";
    }


    public ReaderBase getReader() {
        return this.reader;
    }


    /**
     * When the fragment becomes visible again, this restores the up arrow that hideMenuItems may
     * have turned off, refreshes the title and runs any repaint deferred by requestRepaint.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if (this.drawerAdapter.getActionBar() != null) {
                this.drawerAdapter.getActionBar().setDisplayHomeAsUpEnabled(true);
            }
            this.title = this.getTitle();
            if (this.reader != null && this.needsRepaint) {
                this.reader.paint();
                this.needsRepaint = false;
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        if (this.reader != null) {
            this.reader.onResume();
        }
    }


    /**
     * Search input is cleared first so the keyboard is hidden before the activity handles the
     * toolbar action.
     */
    @Override
    public void onItemSelected4(int position) {
        this.clearSearchInput();
        ReaderMainActivity.handleToolbarAction(position, this, this, (ReaderMainActivity) this.activity);
    }


    /**
     * State is saved before the reader is paused, while the navigation still reports the current
     * page.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (this.reader != null) {
            this.saveReaderState();
            this.reader.onPause();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu is never called for this fragment; drawerClosed
        // starts true so the first menu creation inflates the reader items.
        this.setHasOptionsMenu(true);
        this.visible = true;
        this.drawerClosed = true;
        this.currentSection = ReaderMainActivity.ViewMode.READER_VIEW;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final FrameLayout container1 = (FrameLayout) inflater.inflate(R.layout.rmsdk__fragment_reader_view, container,
                false);

        // The layout is looked up only when a record is already set. If a reader exists too it is
        // attached now; otherwise the creation callback attaches it later through
        // activity.findViewById.
        if (this.record != null) {
            this.pageLayout = (RMSDKPageLayout) container1.findViewById(R.id.rmsdk__reader_view_gesture_overlay);
            if (this.reader != null) {
                this.pageLayout.addListener(this.reader, this.mCustomTheme);
            }
        }

        return container1;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Stored before the checks below, so a later menu without items still replaces the
        // previous reference.
        this.menu = menu;

        if (menu == null) {
            return;
        }

        // While the drawer is open nothing is inflated and the menu stays empty.
        if (!this.drawerClosed) {
            return;
        }

        inflater.inflate(R.menu.rmsdk__reader_view_menu_items, menu);
        MenuItem action_search = menu.findItem(R.id.rmsdk__action_search);
        // The search action item starts hidden; setSearchMode shows it only after the separate
        // search icon item is tapped.
        action_search.setVisible(false);

        MenuItem bookmarkMI = menu.findItem(R.id.rmsdk__toggle_bookmark);
        if (bookmarkMI != null) {
            bookmarkMI.setVisible(true);
            this.updateBookmarkItem();
        }
    }


    /**
     * Prefers the title of the reader's record. With no reader the previous title is returned
     * unchanged, and the app name is used only when the title ends up null, for example when the
     * reader has no record.
     */
    @Override
    public java.lang.CharSequence getTitle() {
        if (this.reader != null) {
            ContentRecord rec = this.reader.getRecord();
            this.title = rec != null ? rec.getTitle() : null;
        }
        if (this.title == null) {
            this.title = ((this.getString(R.string.rmsdk__config_app_name)));
        }
        return this.title;
    }


    /**
     * Needs both the helper and a stored menu; the toggle item is looked up fresh on each call
     * because the menu can be rebuilt.
     */
    private void updateBookmarkItem() {
        if (null != this.bookmarkHelper && this.menu != null) {
            MenuItem bookmarkMI = this.menu.findItem(R.id.rmsdk__toggle_bookmark);
            this.bookmarkHelper.refreshBookmark(bookmarkMI);
        }
    }


    /**
     * Re-applies bookmark highlights on the page; called on page start and whenever the record
     * reports changed bookmarks.
     */
    private void refreshBookmarks() {
        if (null != this.bookmarkHelper) {
            this.bookmarkHelper.updateAnnotationHighlights();
        }
    }


    /**
     * Closes the search view again. I have my own method for that as there are side-effects when searching is closed:
     * For example, the keyboard is closed as well.
     */
    private void closeSearch() {
        // Keyboard hiding uses the window token of whatever view currently holds focus, and is
        // skipped when nothing has focus.
        View focusView = this.activity.getCurrentFocus();
        if (focusView != null) {
            InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        this.setSearchMode(false);
    }


    /**
     * Styles the SearchView's inner text field. setTextAppearance(int) exists only from API 23, so
     * older devices use the deprecated Context overload, which is why the warning is suppressed.
     */
    @SuppressWarnings("deprecation")
    private void styleSearchView(SearchView searchView) {
        ReaderMainActivity activity = (ReaderMainActivity) this.getActivity();
        if (activity != null && searchView != null) {
            TextView textView = (TextView) searchView.findViewById(R.id.search_src_text);
            if (textView != null) {
                // Depending on api level, use two different methods to set the style
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    textView.setTextAppearance(this.getContext(), R.style.RMSDKActionBarTitleTextStyle);
                } else {
                    textView.setTextAppearance(R.style.RMSDKActionBarTitleTextStyle);
                }
                // The text and the hint both take the theme's text colour so they stay readable on
                // a themed bar; with no theme they fall back to white.
                if (activity.getThemeManager().getTheme() != null) {
                    textView.setTextColor(activity.getThemeManager().getTheme().getColor(ReadingTheme.ColorKey.TEXTCOLOR));
                    textView.setHintTextColor(activity.getThemeManager().getTheme().getColor(ReadingTheme.ColorKey.TEXTCOLOR));
                } else {
                    textView.setTextColor(Color.WHITE);
                    textView.setHintTextColor(Color.WHITE);
                }
            }
        }
    }


    /**
     * Sets up the search view of the given menu item and shows existing results if there are any.
     */
    private void openSearch(MenuItem item) {
        this.searchView = (SearchView) MenuItemCompat.getActionView(item);
        this.styleSearchView(this.searchView);
        // If an earlier search left results and a non-empty query, the search view is shown
        // straight away instead of expanding the field.
        if (this.searchController.hasSearchResults() && !TextUtils.isEmpty(this.searchController.getSearchQuery())) {
            ((ReaderMainActivity) this.activity).showView(ReaderMainActivity.ViewMode.SEARCH_VIEW);
        } else {
            this.searchView.setIconified(false);
            this.searchView.setQueryHint(this.getString(R.string.SEARCH_TOOLTIP));
        }


        // Both callbacks return false, so the SearchView also applies its own default handling.
        this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String queryit) {
                if (ReaderViewFragment.this.reader == null) {
                    return false;
                }
                // Queries under two characters are rejected with a toast: "a" is refused, while
                // "ab" goes through.
                if (queryit.length() < 2) {
                    Toast.makeText(ReaderViewFragment.this.activity, R.string.SEARCH_STRING_TOO_SHORT,
                            Toast.LENGTH_SHORT).show();
                    return false;
                }
                InputMethodManager imm = (InputMethodManager) ReaderViewFragment.this.getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden through the SearchView's own token, so this works even
                // when another view holds focus.
                imm.hideSoftInputFromWindow(ReaderViewFragment.this.searchView.getWindowToken(), 0);

                // The query goes to the controller before the local input is cleared and the view
                // is switched; startSearch comes last, once the search view is showing.
                ReaderViewFragment.this.searchController.setSearchQuery(queryit);
                ReaderViewFragment.this.clearSearchInput();
                ReaderViewFragment.this.searchView.clearFocus();
                ((ReaderMainActivity) ReaderViewFragment.this.activity).showView(
                        ReaderMainActivity.ViewMode.SEARCH_VIEW);
                ReaderViewFragment.this.searchController.startSearch(queryit);
                return false;
            }


            @Override
            public boolean onQueryTextChange(String newText) {
                // Tracks the trimmed text. When it becomes empty, any running search is stopped;
                // for example, deleting "ab " down to "" trims to "", which differs from "ab", so
                // setSearching(false) runs and searchQuery becomes "". Without a controller or
                // reader the stored query is left unchanged.
                if (newText == null) {
                    return false;
                }
                String newQuery = newText.trim();
                if (!ReaderViewFragment.this.searchQuery.equals(newQuery)) {
                    if (newQuery.length() == 0) {
                        if (ReaderViewFragment.this.searchController != null) {
                            if (ReaderViewFragment.this.reader != null) {
                                ReaderViewFragment.this.searchController.setSearching(false);
                            } else {
                                return false;
                            }
                        } else {
                            return false;
                        }
                    }
                    ReaderViewFragment.this.searchQuery = newQuery;
                }
                return false;
            }
        });

        this.searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returning false lets the SearchView collapse itself after the menu and keyboard
                // are restored.
                ReaderViewFragment.this.closeSearch();
                return false;
            }
        });
    }


    /**
     * Hides every item by index and drops the up arrow, leaving the bar free for the search field.
     */
    private void hideMenuItems(Menu menu) {
        for (int i = 0, n = menu.size(); i < n; i++) {
            menu.getItem(i).setVisible(false);
        }
        if (this.drawerAdapter.getActionBar() != null) {
            this.drawerAdapter.getActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }


    /**
     * Shows every item again, including the search icon and bookmark toggle, and restores the up
     * arrow.
     */
    private void showMenuItems(Menu menu) {
        for (int i = 0, n = menu.size(); i < n; i++) {
            menu.getItem(i).setVisible(true);
        }
        if (this.drawerAdapter.getActionBar() != null) {
            this.drawerAdapter.getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }


    /**
     * Builds a one-button alert whose OK only cancels it; it is used for both out-of-range and
     * unparsable input.
     */
    private void showGoToPageError(Context context) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);
        dlgAlert.setTitle(R.string.STRING_ERROR);
        dlgAlert.setMessage(R.string.GO_TO_PAGE_ERROR_MESSAGE);
        dlgAlert.setNeutralButton(R.string.STRING_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dlgAlert.create().show();
    }


    /**
     * The dialog takes a 1-based page and converts it to a 0-based position. With 200 pages, "200"
     * becomes 199 and is accepted, "201" becomes 200 and is rejected, and "0" becomes -1 and is
     * rejected. Empty or non-numeric text throws NumberFormatException, which the catch turns into
     * the same error. The dialog stays open on error, and the text is cleared after every OK
     * press.
     */
    public void showGoToPageDialog() {
        final InputDialog inputDialog = new InputDialog(this.getActivity());
        inputDialog.setTitle(R.string.STRING_GO_TO_PAGE);
        inputDialog.setHint(R.string.STRING_ENTER_PAGE);
        inputDialog.setNumericalInput();
        inputDialog.setButtonAction(InputDialog.ButtonType.OK, R.string.STRING_OK, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String text = inputDialog.getInputText();
                try {
                    int page = Integer.parseInt(text);
                    page--;
                    if (page < ReaderViewFragment.this.reader.getReaderNavigation().getPageCount() && page >= 0) {
                        inputDialog.dismiss();

                        ReaderViewFragment.this.reader.getReaderNavigation().navigateToPagePosition(page);
                    } else {
                        ReaderViewFragment.this.showGoToPageError(ReaderViewFragment.this.getActivity());
                    }
                } catch (Exception e) {
                    ReaderViewFragment.this.showGoToPageError(ReaderViewFragment.this.getActivity());
                }
                inputDialog.clearText();
            }
        });
        inputDialog.setButtonAction(InputDialog.ButtonType.CANCEL, R.string.STRING_CANCEL,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        inputDialog.dismiss();
                    }
                });
        inputDialog.show();
    }


    /**
     * Does nothing when no reader is loaded.
     */
    public void resetNavigation() {
        if (this.reader != null) {
            this.reader.getReaderNavigation().goToFirstPage();
        }
    }


    /**
     * Turning search on hides every item, then shows only the search action item styled for the
     * theme, and dismisses the page overlay. Turning it off shows everything, then hides the
     * action item again. The activity-wide flag is updated in both cases.
     */
    private void setSearchMode(boolean searching) {
        if (searching) {
            this.hideMenuItems(this.menu);
            MenuItem searchIcon = this.menu.findItem(R.id.rmsdk__reader_view_search_icon);
            searchIcon.setVisible(false);
            MenuItem item = this.menu.findItem(R.id.rmsdk__action_search);
            if (item != null) {
                this.styleSearchView((SearchView) item.getActionView());
                item.setVisible(true);
            }
            if (null != this.pageLayout) {
                this.pageLayout.getNavigationController().dismiss();
            }
        } else {
            this.showMenuItems(this.menu);
            MenuItem item = this.menu.findItem(R.id.rmsdk__action_search);
            if (item != null) {
                item.setVisible(false);
            }
        }
        ReaderMainActivity.setSearchActive(searching);
    }


    /**
     * Tapping the search icon enters search mode and fetches the controller before openSearch,
     * which needs it to check for earlier results. Tapping the action item itself reopens the
     * search on that item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.rmsdk__toggle_bookmark) {
            this.bookmarkHelper.toggleBookmark(item);
            return true;
        }

        if (id == R.id.rmsdk__reader_view_search_icon) {
            this.setSearchMode(true);
            this.searchController = ((ReaderMainActivity) this.activity).getSearchFragment();
            this.openSearch(this.menu.findItem(R.id.rmsdk__action_search));
            return true;
        }
        if (id == R.id.rmsdk__action_search) {
            this.openSearch(item);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * The theme is stored, then pushed to the layout and reader if present; openBook applies the
     * stored value to readers created later.
     */
    @Override
    public void onThemeChanged(ReadingTheme theme) {
        this.mCustomTheme = theme;
        if (this.pageLayout != null) {
            this.pageLayout.setTheme(this.mCustomTheme);
        }

        if (this.reader != null) {
            this.reader.setReadingTheme(this.mCustomTheme);
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    @Override
    public void onStop() {
        // Saved before super.onStop so the reader and layout are still usable.
        if (this.reader != null) {
            this.saveReaderState();
        }
        super.onStop();
    }


    /**
     * Reads reader directly in its condition, so every caller checks reader for null first.
     * Nothing is saved unless record, layout, navigation controller, navigation and reader state
     * are all present. The navigation controller's active item is stored as the reading theme
     * style, and the current page position is stored on the record before the reader state saves
     * into it.
     */
    public void saveReaderState() {
        if (null != this.record && null != this.pageLayout && null != this.pageLayout.getNavigationController()
                && null != this.reader.getReaderNavigation() && null != this.reader.getReaderState()) {
            ReaderSettings.getInstance().setReadingThemeStyle(
                    this.pageLayout.getNavigationController().getActiveItem());
            this.record.save();
            this.record.setLastPageRead(this.reader.getReaderNavigation().getPagePosition());
            this.reader.getReaderState().save(this.record);
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }


    /**
     * INIT before any load or after a failed one, LOADING_BOOK while the factory works,
     * LOADED_BOOK after success, CLOSED after back navigation.
     */
    private enum LoadState {
                INIT, LOADING_BOOK, CLOSED, LOADED_BOOK,

    }

    private LoadState loadState = LoadState.INIT;


    /**
     * Opening a new record first closes a loaded one. If a load is still running,
     * openBookWhenReady starts nothing, and the earlier request's callback then finds a different
     * content URL and stops after logging.
     */
    public void loadContent(ContentRecord record, ReaderMainActivity activity, ReaderCreateCallback callback) {
        if (record == null) {
            Log.e("de.lorbevex.ekz.onleihe", "ReaderViewFragment.loadContent(): invalid record");
            return;
        }
        // if there is already a different book open, we close it.
        if (this.loadState == LoadState.LOADED_BOOK) {
            this.closeBook();
        }
        this.record = record;
        // The record is stored before openBook runs, because openBook and its callback read
        // this.record.
        this.record.openWithReader(0L);

        this.openBookWhenReady(record.getContentUrl(), record.getRecordType(), activity, callback);
        // Only acts when a reader is set once openBookWhenReady returns; the creation callback
        // repeats the same record and observer wiring on success.
        if (this.reader != null) {
            this.reader.setRecord(record);
            record.addObserver(this.bookmarkObserver);
        }

    }


    /**
     * Does nothing without a reader, so a book still being created is not touched. State is saved
     * first, while the reader and record are still set, then the listeners are removed, every
     * observer of the record is dropped, the layout and search are shut down and the static
     * current reader is cleared.
     */
    public void closeBook() {
        if (this.reader != null) {
            this.saveReaderState();
            ((ReaderMainActivity) this.activity).getEventManager().deRegister(this.reader);
            ((ReaderMainActivity) this.activity).getEventManager().deRegister(this);
            this.record.deleteObservers();

            if (this.pageLayout != null) {
                this.pageLayout.closeBook();
            }

            if (this.searchController != null) {
                this.searchController.setSearching(false);
                this.searchController.releaseSearchHelper();
            }
            ReaderMainActivity.setCurrentReader((ReaderBase) null);
            this.reader = null;
            this.record = null;
        }
    }


    /**
     * Starts creating the reader for the given content. When the reader is ready it is attached to the page layout and
     * the result is passed on to the given callback.
     */
    private void openBook(final String contentURL, Types.RECORD_TYPE recordType, final ReaderMainActivity activity,
            final ReaderCreateCallback readerCreateCallback) {
        // The state is set before the factory call so that another load request made meanwhile is
        // ignored by openBookWhenReady.
        this.setLoadState(LoadState.LOADING_BOOK);
        // The layout is looked up from the activity, since pageLayout may not be set yet when the
        // view was created without a record.
        RMSDKPageLayout layout = (RMSDKPageLayout) activity.findViewById(R.id.rmsdk__reader_view_gesture_overlay);
        if (layout != null) {
            layout.changeState(RMSDKPageLayout.ReaderState.OPENING_BOOK);
            layout.setTheme(this.mCustomTheme);
        }

        // An EPUB type is replaced by the record's own content type when that is known; every
        // other type passes unchanged.
        Types.RECORD_TYPE local_record_type = recordType;
        if (recordType == Types.RECORD_TYPE.EPUB && this.record.getContentType() != Types.RECORD_TYPE.UNKNOWN) {
            local_record_type = this.record.getContentType();
        }

        final ReaderCreateCallback mReaderCreateCallback = new ReaderCreateCallback() {
            @Override
            public void handleReaderCreate(Types.RET_CODE retCode, ReaderBase reader, String contentId) {
                // A successful result is used only if back navigation has not marked the fragment
                // CLOSED in the meantime.
                if (((retCode == Types.RET_CODE.SUCCESS)) && (ReaderViewFragment.this
                        .loadState != LoadState.CLOSED)) {
                    ReaderViewFragment.this.setLoadState(LoadState.LOADED_BOOK);
                    ReaderViewFragment.this.reader = reader;
                    if ((ReaderViewFragment.this.reader != null) && (
                            ReaderViewFragment.this.reader.getReaderNavigation() != null)) {
                        // Guards against a newer loadContent having replaced the record while this
                        // reader was being created.
                        if (!ReaderViewFragment.this.record.getContentUrl().equals(contentURL)) {
                            Log.e("de.lorbevex.ekz.onleihe", "ReaderViewFragment.openBook(): content url mismatch "
                                    + ReaderViewFragment.this.record.getContentUrl() + ", " + contentURL);
                            return;
                        }
                        ReaderViewFragment.this.reader.setRecord(ReaderViewFragment.this.record);
                        ReaderNavigation rn = ReaderViewFragment.this.reader.getReaderNavigation();
                        if (rn == null) {
                            Log.e("de.lorbevex.ekz.onleihe",
                                    "ReaderViewFragment.openBook(): rn is null. Should never happen.");
                        }
                        rn.addListener(ReaderViewFragment.this);

                        ReaderViewFragment.this.record.addObserver(ReaderViewFragment.this.bookmarkObserver);
                        // The layout is fetched again from the activity, and the theme is set on
                        // the reader before the layout starts forwarding to it.
                        ReaderViewFragment.this.pageLayout = (RMSDKPageLayout) activity.findViewById(R.id.rmsdk__reader_view_gesture_overlay);
                        if (ReaderViewFragment.this.pageLayout != null) {
                            ReaderViewFragment.this.reader.setReadingTheme(ReaderViewFragment.this.mCustomTheme);
                            ReaderViewFragment.this.pageLayout.addListener(ReaderViewFragment.this.reader,
                                    ReaderViewFragment.this.mCustomTheme);
                        }
                        // These registrations match the deRegister calls in closeBook.
                        ReaderMainActivity.setCurrentReader(ReaderViewFragment.this.reader);
                        activity.getEventManager().register(ReaderViewFragment.this.reader);
                        activity.getEventManager().register(ReaderViewFragment.this);
                    } else {
                        Log.e("de.lorbevex.ekz.onleihe", "ReaderViewFragment.loadContent(): Reader create failed");
                    }
                } else if (ReaderViewFragment.this.loadState == LoadState.CLOSED) {
                    if (reader != null) {
                        reader.close();
                    }
                } else {
                    // Throw back into INIT state if we failed to load
                    ReaderViewFragment.this.setLoadState(LoadState.INIT);
                }

                // All logic is handled above, but we still call the original callback
                readerCreateCallback.handleReaderCreate(retCode, ReaderViewFragment.this.reader, contentId);
            }
        };
        ReaderFactory.createReader(contentURL, local_record_type, activity, mReaderCreateCallback);
    }


    /**
     * Every write to loadState goes through this synchronized setter.
     */
    private synchronized void setLoadState(LoadState newstate) {
        this.loadState = newstate;
    }


    /**
     * Any state except LOADING_BOOK starts a new open; a request made during loading is dropped,
     * not queued.
     */
    private void openBookWhenReady(String contentURL, Types.RECORD_TYPE recordType, ReaderMainActivity activity,
            ReaderCreateCallback callback) {
        switch (this.loadState) {
            case INIT:
            case CLOSED:
            case LOADED_BOOK:
                this.openBook(contentURL, recordType, activity, callback);
                break;
            default:
                break;
        }
    }


    @Override
    public void handleEvent(int messageId, RMSDKWrapperCallbackParam param1, RMSDKWrapperCallbackParam param2,
            RMSDKWrapperCallbackParam param3) {
        // The message id is used as an ordinal into MSG_TYPE, so an id outside its range throws.
        // The switch has only a default branch, so no message changes anything.
        Types.MSG_TYPE messageType = Types.MSG_TYPE.values()[messageId];

        switch (messageType) {
            default:
                break;
        }
    }


    @Override
    public void onPageChanged(final ReaderNavigation.PageInfo page) {
        // Posted to the UI thread because it touches menu items, and skipped unless a book is
        // fully loaded.
        JNIReaderBridge.runOnUiThreadWithNoDelay(new Runnable() {
            @Override
            public void run() {
                if (loadState == LoadState.LOADED_BOOK) {
                    ReaderViewFragment.this.updateBookmarkItem();
                }
            }
        });
    }


    @Override
    public void onPageStarted(ReaderNavigation.PageInfo page) {
        // Each new page refreshes the highlights and saves reader state, so the reading position
        // is stored page by page.
        JNIReaderBridge.runOnUiThreadWithNoDelay(new Runnable() {
            @Override
            public void run() {
                if (loadState == LoadState.LOADED_BOOK) {
                    ReaderViewFragment.this.refreshBookmarks();
                    ReaderViewFragment.this.saveReaderState();
                }
            }
        });
    }


    @Override
    public void onPageFinished(ReaderNavigation.PageInfo page) {
    }


    @Override
    public void onPageCountChanged(int newPageCount) {
    }


    /**
     * Acts only while the search field is expanded: it resets the locally tracked query and hides
     * the keyboard, but leaves the SearchView's own text as it is.
     */
    private void clearSearchInput() {
        // If there is search text, we clear it
        if (this.searchView != null && !this.searchView.isIconified()) {
            if (this.searchQuery != null && this.searchQuery.length() > 0) {
                this.searchQuery = "";
            }

            View focusView = this.activity.getCurrentFocus();
            if (focusView != null) {
                InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }


    @Override
    public void willNavigate() {
        // Called before a navigation so an open search field does not keep the keyboard up.
        this.clearSearchInput();
    }


    @Override
    public boolean allowsBackNavigation() {
        // Marked CLOSED first so a creation result still in flight is discarded. The reader is not
        // released here, only saved, and the back press is passed to the layout. Returning false
        // always reports that back navigation is not allowed.
        this.setLoadState(LoadState.CLOSED);
        if (this.reader != null) {
            this.saveReaderState();
        }
        if (this.pageLayout != null) {
            this.pageLayout.handleBackPressed();
        }
        return false;
    }


    @Override
    public void onOrientationChange() {
        if (null != this.pageLayout) {
            this.pageLayout.onOrientationChange();
        }
    }


    /**
     * Reacts only to BOOKMARKS_CHANGED events sent by a ContentRecord; other events and
     * observables are ignored.
     */
    class BookmarkObserver implements Observer {

        @Override
        public void update(Observable observable, Object data) {
            if (observable instanceof ContentRecord && data instanceof ContentRecord.RecordEvent) {
                ContentRecord.RecordEvent event = (ContentRecord.RecordEvent) data;
                if (event == ContentRecord.RecordEvent.BOOKMARKS_CHANGED) {
                    ReaderViewFragment.this.refreshBookmarks();
                }
            }
        }
    }


    /**
     * Dismisses the page overlay if the layout and its controller exist.
     */
    @Override
    public void onPrepare() {
        if (this.pageLayout != null) {
            PageOverlayController controller = this.pageLayout.getNavigationController();
            if (controller != null) {
                controller.dismiss();
            }
        }
    }
}
