/*
 * Runs one reading session for a single book as a data-bound view model. create() stores a
 * process-wide instance, and openBook() builds the book on a background thread and opens it at the
 * position saved for that book id. The book library reports back through the OnBookEvents
 * callbacks. Open results either show an error placeholder whose retry reopens the book, or run a
 * token-based authentication step. Page changes update the page, slider, chapter and bookmark
 * state, and a successful pagination event reapplies the stored font size, border size and colour
 * scheme. Appearance changes and the reading position are kept in the preference store under keys
 * built from "tea_", the book id and a suffix, and the view is reached only through a weak
 * reference to ReaderCallbacks.
 */
package de.lorbevex.ekz.onleihe.reader.items;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.norveren.care_android_sdk.Care_Annotation;
import com.norveren.care_android_sdk.Care_Book;
import com.norveren.care_android_sdk.Care_Book_Factory;
import com.norveren.care_android_sdk.Care_Bookmark;
import com.norveren.care_android_sdk.Care_Chapter;
import com.norveren.care_android_sdk.Care_EPUB;
import com.norveren.care_android_sdk.Care_Position;
import com.norveren.care_android_sdk.SearchResult;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.backend.ServiceLocator;
import de.lorbevex.ekz.onleihe.backend.api.DummyService;
import de.lorbevex.ekz.onleihe.backend.response.UserLoginResponse;
import de.lorbevex.ekz.onleihe.exception.OnleiheException;
import de.lorbevex.ekz.onleihe.model.local.TeaReaderPositionStorage;
import de.lorbevex.ekz.onleihe.placeholder.ErrorPlaceholder;
import de.lorbevex.ekz.onleihe.placeholder.NullPlaceholder;
import de.lorbevex.ekz.onleihe.util.AppUtils;
import de.lorbevex.ekz.onleihe.util.ErrorHelper;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;
import de.lorbevex.ekz.onleihe.util.ReaderPositions;
import de.lorbevex.ekz.onleihe.util.TaskRunner;
import de.lorbevex.ekz.onleihe.viewmodel.LoadingViewModel;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

public class TeaReader extends LoadingViewModel implements Care_Book.OnBookEvents {

    /**
     * Log tag used by every Log call in this class.
     */
    private static final String TAG = "de.lorbevex.ekz.onleihe.i.e.l";

    /**
     * Shared instance: null until create() has run with a book id, then replaced each time
     * create() gets a new book id.
     */
    private static TeaReader instance;

    /**
     * Returns whatever create() last stored, which may be null.
     */
    public static synchronized TeaReader getInstance() {
        return instance;
    }

    /**
     * A non-null bookId always builds a fresh reader and replaces the shared one. A null bookId
     * returns the existing instance, ignoring the other arguments, or null if there is none. For
     * example, create(ctx, null, ...) after create(ctx, "42", ...) returns the reader for "42".
     */
    public static synchronized TeaReader create(Context context, String bookId, String title, String subtitle, String filePath) {
        if (instance != null && bookId == null) {
            return instance;
        }
        if (bookId != null) {
            instance = new TeaReader(context, bookId, title, subtitle, filePath);
            return instance;
        }
        return null;
    }

    /**
     * Weak reference, so this view model does not keep the view's activity reachable. It is set by
     * openBook() or attachView() and read by every callback that reaches the view.
     */
    private WeakReference<ReaderCallbacks> viewRef;

    // book props
    private boolean pagingAvailable;
    /**
     * Part of every preference key, so positions and appearance settings are stored separately per
     * book.
     */
    private String bookId;
    private String mTitle;
    private String subtitle;
    /**
     * Stays null until openBookFile() finds the file and the factory returns a book; most methods
     * below check it before use.
     */
    private Care_Book book;

    /**
     * Local path of the book file; it is checked for existence before the factory is called.
     */
    private String filePath;
    private PreferenceStore mStorageUtil;
    private DummyService apiClient;

    // constructor

    private TeaReader(Context context, String bookId, String mTitle, String subtitle, String filePath) {
        // The constructor is private, so instances come only from create(). The preference store
        // and session service are fetched once here and reused for the whole session.
        super(context);
        this.bookId = bookId;
        this.mTitle = mTitle;
        this.subtitle = subtitle;
        this.filePath = filePath;
        this.mStorageUtil = PreferenceStore.create(context);
        apiClient = ServiceLocator.getInstance(context).getSessionService();
    }

    /**
     * Shows loading and clears any earlier error state, then runs openBookFile() on AsyncTask's
     * shared executor. viewRef is assigned before the task is queued because openBookFile() reads
     * it at once.
     */
    public void openBook(WeakReference<ReaderCallbacks> viewRef) {
        setLoading(true);
        setState(NullPlaceholder.EMPTY);
        super.start();
        this.viewRef = viewRef;
        AsyncTask.execute(this::openBookFile);
    }

    /**
     * Runs on the background executor. If the view is already gone, nothing happens and loading
     * stays on. book is assigned only when the file exists, and a null book ends in an error
     * placeholder whose retry runs openBook() again.
     */
    private void openBookFile() {
        final ReaderCallbacks view = viewRef.get();
        if (view != null) {
            File file = new File(filePath);
            if (file.exists()) {
                // The view's activity hosts the book, and this object is registered as the event
                // listener, so open results, page changes and pagination events arrive at the
                // callbacks below.
                book = Care_Book_Factory.NewBook(file.getPath(),
                        view.getActivity(),
                        this);
                // The view receives the book right after creation, before openFile() is called.
                view.onBookAttached(book);
            }
            if (book != null) {
                notifyPropertyChanged(BR.epub);
                // Null when nothing was stored for this book.
                Care_Position pos = loadSavedPosition();
                book.openFile(null, pos, false, false);
            } else {
                setState(new ErrorPlaceholder(mContext, new OnleiheException("The tea reader could not load."), this::retryOpen));
                setLoading(false);
            }
        }
    }

    /**
     * Takes a View so it can serve as the placeholder's retry action; it reopens with the same
     * view reference.
     */
    private void retryOpen(View v) {
        openBook(viewRef);
    }

    // save current position

    /**
     * @return stored book position or null
     */
    private Care_Position loadSavedPosition() {
        // Reads the stored record under, for example, "tea_42_current_page" for book id "42" and
        // converts it with ReaderPositions.fromStorage(). Returns null without a book or without a
        // stored record.
        if (book != null) {
            final TeaReaderPositionStorage storage = mStorageUtil.getObject("tea_" + bookId + "_current_page", TeaReaderPositionStorage.class);
            if (storage != null) {
                return ReaderPositions.fromStorage(storage);
            }
        }
        return null;
    }

    /**
     * stores the position and saves it.
     */
    private void saveCurrentPosition() {
        if (book != null) {
            // Converts the book's live position. When the conversion yields null, nothing is
            // written. The page field is then replaced by mCurrentPage, the page last set by
            // onPageChanged() or restorePage(), which is -1 before any page report.
            final TeaReaderPositionStorage storage = ReaderPositions.toStorage(book.currentPosition());
            if (storage != null) {
                storage.page = mCurrentPage;
                mStorageUtil.putJsonable("tea_" + bookId + "_current_page", storage);
            }
        }
    }

    // lifecycle

    @Override
    public void pause() {
        // The position is saved before close() because it is read from the open book. The opened
        // and paging flags are reset without notifying bindings, and the shared position cache is
        // cleared.
        if (book != null) {
            saveCurrentPosition();
            book.close();
        }
        bookOpened = false;
        pagingAvailable = false;
        ReaderPositions.clearCache();
        super.pause();
    }

    /**
     * Swaps the view reference without reopening the book, so a newly bound view can attach to the
     * existing instance.
     */
    public void attachView(WeakReference<ReaderCallbacks> viewRef) {
        this.viewRef = viewRef;
    }

    // getter/setter

    /**
     * @return title for the book
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * @return subtitle for the book
     */
    public String getSubtitle() {
        return subtitle;
    }

    /**
     * @return the paginated book
     */
    public Care_Book getBook() {
        return book;
    }

    /**
     * @return true if the book is a pure EPUB file
     */
    public boolean isEpub() {
        // False when no book is loaded, because instanceof is false for null.
        return book instanceof Care_EPUB;
    }

    /**
     * @return true, if the library has paginated the book.
     */
    public boolean isPagingAvailable() {
        return pagingAvailable;
    }

    /**
     * Notifies only on a real change; set true only after a PAGINATION_OK event and reset in
     * pause().
     */
    public void setPagingAvailable(boolean pagingAvailable) {
        if (this.pagingAvailable != pagingAvailable) {
            this.pagingAvailable = pagingAvailable;
            notifyPropertyChanged(BR.pagingAvailable);
        }
    }

    // page navigation

    private int mCurrentPage = -1;

    /**
     * -1 means unset; both slider fields are reset to the reading page whenever the options panel
     * is shown or hidden.
     */
    private int sliderLastReadPage = -1;
    /**
     * Follows the slider thumb while scrubbing, and is also overwritten by onPageChanged() and
     * restorePage().
     */
    private int sliderCurrentPage = -1;
    private boolean scrubbing;
    /**
     * Index of the selected settings tab; it is only stored and bound here.
     */
    private int currentSettingsTab = 0;

    /**
     * Returns -1 while no book is loaded.
     */
    public int getPageCount() {
        return book != null ? book.getPageCount() : -1;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public boolean isScrubbing() {
        return scrubbing;
    }

    /**
     * Ignored while no book is loaded. Releasing the slider (true to false) jumps to sliderCurrentPage.
     */
    public void setScrubbing(boolean scrubbing) {
        // The toggle notifies pageOverlay, not a scrubbing property. On release with the slider at
        // 57, it calls goToPosition(new Care_Position(57)).
        if (book != null) {
            if (this.scrubbing != scrubbing) {
                this.scrubbing = scrubbing;
                notifyPropertyChanged(BR.pageOverlay);
                if (!scrubbing) {
                    goToPosition(new Care_Position(sliderCurrentPage));
                }
            }
        }
    }

    /**
     * goto a specific position in the book.
     *
     * @param position the position to go to
     */
    public void goToPosition(Care_Position position) {
        // Loading is set before navigating and is cleared by onPageChanged() when a position
        // arrives.
        if (book != null) {
            setLoading(true);
            book.goToPosition(position);
        }
    }

    public int getSliderLastReadPage() {
        return sliderLastReadPage;
    }

    public void setSliderLastReadPage(int sliderLastReadPage) {
        if (this.sliderLastReadPage != sliderLastReadPage) {
            Log.i(TAG, "set slider last read page " + this.sliderLastReadPage);
            this.sliderLastReadPage = sliderLastReadPage;
            notifyPropertyChanged(BR.sliderLastReadPage);
        }
    }

    public int getSliderCurrentPage() {
        return sliderCurrentPage;
    }

    public void setSliderCurrentPage(int sliderCurrentPage) {
        if (this.sliderCurrentPage != sliderCurrentPage) {
            Log.i(TAG, "set slider current page " + this.sliderCurrentPage);
            this.sliderCurrentPage = sliderCurrentPage;
            notifyPropertyChanged(BR.sliderCurrentPage);
        }
    }

    public int getCurrentSettingsTab() {
        return currentSettingsTab;
    }

    public void setCurrentSettingsTab(int currentSettingsTab) {
        if (this.currentSettingsTab != currentSettingsTab) {
            this.currentSettingsTab = currentSettingsTab;
            notifyPropertyChanged(BR.currentSettingsTab);
        }
    }

    // appearance features

    private String currentTextSelection;
    /**
     * Starts at 100, is overwritten with the book's own value on PAGINATION_OK, and is then
     * replaced by any stored value.
     */
    private int mFontSize = 100;
    /**
     * Stored as the raw int that the book uses, and mapped back to the enum through
     * BorderSize.fromValue().
     */
    private int borderSize = BorderSize.NORMAL.value;
    private Care_Book.Color colorScheme = Care_Book.Color.WHITE;
    private int optionBottomSheetState = 5;

    public int getOptionBottomSheetState() {
        return optionBottomSheetState;
    }

    public void setOptionBottomSheetState(int optionBottomSheetState) {
        if (this.optionBottomSheetState != optionBottomSheetState) {
            this.optionBottomSheetState = optionBottomSheetState;
            notifyPropertyChanged(BR.optionBottomSheetState);
        }
    }

    public int getFontSize() {
        return mFontSize;
    }

    /**
     * Accepts only 10 to 400 inclusive and only with a loaded book; anything else is silently
     * ignored. An accepted size is applied to the book, persisted as a string for
     * onPaginationEvent() to read back, and clears the shared position cache.
     */
    public void setFontSize(int fontSize) {
        if (book != null) {
            if (mFontSize != fontSize && fontSize >= 10 && fontSize <= 400) {
                mFontSize = fontSize;

                book.setFontSize(mFontSize);
                mStorageUtil.putString("tea_" + bookId + "_font", String.valueOf(fontSize));

                notifyPropertyChanged(BR.fontSize);

                ReaderPositions.clearCache();
            }
        }
    }

    public void increaseFontSize() {
        // Steps by 10. At 400 this asks for 410, which is rejected, so the size stays at 400.
        setFontSize(getFontSize() + 10);
    }

    public void decreaseFontSize() {
        // At 10 this asks for 0, which is below the range, so nothing changes.
        setFontSize(getFontSize() - 10);
    }

    /**
     * Expects a loaded book. If the current page has any bookmarks, all of them are removed;
     * otherwise one is added at the current position. The bound flag is set at once instead of
     * waiting for refreshBookmarkState().
     */
    public void toggleBookmark() {
        final List<Care_Bookmark> existingBookmarks = book.getBookmarksForCurrentPage();
        if (existingBookmarks != null && !existingBookmarks.isEmpty()) {
            Log.i(TAG, "Bookmark found on page, removing...");
            getBookmarkController().removeBookmarks(existingBookmarks);
            setBookmarkOnCurrentPage(false);
        } else {
            Log.i(TAG, "No bookmark found on page, adding...");
            getBookmarkController().addBookmark(book.currentPosition());
            setBookmarkOnCurrentPage(true);
        }
    }

    private boolean bookmarkOnCurrentPage;

    public boolean isBookmarkOnCurrentPage() {
        return bookmarkOnCurrentPage;
    }

    public void setBookmarkOnCurrentPage(boolean bookmarkOnCurrentPage) {
        if (this.bookmarkOnCurrentPage != bookmarkOnCurrentPage) {
            this.bookmarkOnCurrentPage = bookmarkOnCurrentPage;
            notifyPropertyChanged(BR.bookmarkOnCurrentPage);
        }
    }

    /**
     * Any stored int other than 0 or 100 is reported as NORMAL.
     */
    public BorderSize getBorderSize() {
        Log.i(TAG, "" + borderSize);
        return BorderSize.fromValue(borderSize);
    }

    /**
     * Any value other than NARROW or BROAD gets the normal label.
     */
    public String getBorderSizeLabel() {
        final BorderSize size = BorderSize.fromValue(borderSize);
        if (size == BorderSize.BROAD) {
            return mContext.getString(R.string.tea_reader_settings_border_broad);
        } else if (size == BorderSize.NARROW) {
            return mContext.getString(R.string.tea_reader_settings_border_narrow);
        } else {
            return mContext.getString(R.string.tea_reader_settings_border_normal);
        }
    }

    /**
     * Compares by int value and expects a loaded book. It persists the enum name so
     * BorderSize.valueOf() can read it back in onPaginationEvent(). Both the size and its label
     * binding are notified, and the position cache is cleared.
     */
    public void setBorderSize(BorderSize borderSize) {
        if (this.borderSize != borderSize.getValue()) {
            this.borderSize = borderSize.getValue();
            book.setBorderSize(borderSize.getValue());
            mStorageUtil.putString("tea_" + bookId + "_border_size", borderSize.name());
            notifyPropertyChanged(BR.borderSize);
            notifyPropertyChanged(BR.borderSizeAsString);

            ReaderPositions.clearCache();
        }
    }

    public Care_Book.Color getColorScheme() {
        return colorScheme;
    }

    /**
     * Any colour other than SEPIA or BLACK gets the white label.
     */
    public String getColorSchemeLabel() {
        if (colorScheme == Care_Book.Color.SEPIA) {
            return mContext.getString(R.string.tea_reader_settings_color_sepia);
        } else if (colorScheme == Care_Book.Color.BLACK) {
            return mContext.getString(R.string.tea_reader_settings_color_black);
        } else {
            return mContext.getString(R.string.tea_reader_settings_color_white);
        }
    }

    /**
     * Persists the enum name so Care_Book.Color.valueOf() can restore it after pagination; it
     * expects a loaded book.
     */
    public void setColorScheme(Care_Book.Color color) {
        if (this.colorScheme != color) {
            this.colorScheme = color;
            book.setColors(color);
            mStorageUtil.putString("tea_" + bookId + "_background_color", color.name());

            notifyPropertyChanged(BR.color);
            notifyPropertyChanged(BR.colorAsString);
        }
    }

    // annotation edit

    private boolean showingNote;
    private Care_Annotation currentNote;

    public boolean isShowingNote() {
        return showingNote;
    }

    /**
     * Hiding the note also clears currentNote, so a later show needs setCurrentNote() first.
     */
    public void setShowingNote(boolean showingNote) {
        if (this.showingNote != showingNote) {
            this.showingNote = showingNote;
            notifyPropertyChanged(BR.showingNote);
            if (!this.showingNote) {
                setCurrentNote(null);
            }
        }
    }

    public Care_Annotation getCurrentNote() {
        return currentNote;
    }

    public void setCurrentNote(Care_Annotation currentNote) {
        if (this.currentNote != currentNote) {
            this.currentNote = currentNote;
            notifyPropertyChanged(BR.currentNote);
        }
    }

    /**
     * When a note is shown, removes that annotation through the annotation list, then hides the
     * note view, which also clears currentNote.
     */
    public void commitAnnotation() {
        if (currentNote != null) {
            getAnnotationController().removeAnnotations(Collections.singletonList(currentNote));
        }
        setShowingNote(false);
    }

    // interacting ViewModels

    private TeaSearchListViewModel searchController;
    private ChapterList notesController;
    private BookmarkList bookmarks;
    private AnnotationList annotationController;

    /**
     * Created and started on first access only; every later call returns the same instance, and
     * the other three controller getters follow the same rule.
     */
    public ChapterList getNotesController() {
        if (notesController == null) {
            notesController = new ChapterList(mContext, this);
            notesController.start();
        }
        return notesController;
    }

    public BookmarkList getBookmarkController() {
        if (bookmarks == null) {
            bookmarks = new BookmarkList(mContext, this);
            bookmarks.start();
        }
        return bookmarks;
    }

    public AnnotationList getAnnotationController() {
        if (annotationController == null) {
            annotationController = new AnnotationList(mContext, this);
            annotationController.start();
        }
        return annotationController;
    }

    /**
     * Search results reach this controller only after it has been created here, because
     * onSearchStatus() reads the field directly.
     */
    public TeaSearchListViewModel getSearchController() {
        if (searchController == null) {
            searchController = new TeaSearchListViewModel(mContext, this);
            searchController.start();
        }
        return searchController;
    }

    // OnBookEvents

    private boolean bookOpened;
    private boolean showingOptions;
    private Care_Chapter currentChapter;

    @Override
    public void onOpenResult(Care_Book.OpenResult status, String value) {
        Log.i(TAG, "Retrieved status " + status + " with reason:" + value);
        final ReaderCallbacks view = viewRef.get();
        switch (status) {
            case OK:
                Log.d(TAG, "Book file open OK");
                if (view != null) {
                    view.onBookOpened();
                }
                // Set after the view is told, and reset only in pause().
                bookOpened = true;
                notifyPropertyChanged(BR.bookOpen);
                break;
            case ERROR_OPENING_FILE:
                Log.e(TAG, "BOOK file open ERROR OPENING FILE, reason: " + value);
                setState(new ErrorPlaceholder(mContext, new OnleiheException("BOOK file open ERROR OPENING FILE, reason: " + value), this::retryFileOpen));
                setLoading(false);
                break;
            case ERROR_BAD_PASSWORD:
                Log.e(TAG, "BOOK file open ERROR BAD PASSWORD, reason: " + value);
                setState(new ErrorPlaceholder(mContext, new OnleiheException("BOOK file open ERROR BAD PASSWORD, reason: " + value), this::retryBadPassword));
                setLoading(false);
                break;
            case DO_CARE_AUTHENTICATION:
                Log.d(TAG, "BOOK file open CARE AUTHENTICATION");
                // Runs the session call through TaskRunner. Success hands the response's access
                // token to the book; failure goes to handleAuthenticationError() with the
                // library's reason text. Loading is not cleared on the success path; later page or
                // pagination events clear it.
                TaskRunner.submit(apiClient.dummy())
                        .done(this::continueAuthentication)
                        .fail((Throwable e) -> handleAuthenticationError(view, value, e));
                break;
            case DOWNLOADING_BOOK_STARTING:
                Log.d(TAG, "Book Download starting");
                break;
            case DOWNLOADING_BOOK_OK:
                Log.d(TAG, "Book Downloaded");
                break;
            case DOWNLOADING_BOOK_ERROR:
                Log.e(TAG, "Error downloading book");
                setState(new ErrorPlaceholder(mContext, new OnleiheException("Error downloading book"), this::retryDownload));
                setLoading(false);
                break;
            case EXPIRED_LICENSE_ERROR:
                Log.e(TAG, "Error expired license");
                setState(new ErrorPlaceholder(mContext, new OnleiheException("Error expired license"), this::retryExpiredLicense));
                setLoading(false);
                break;
            case INACTIVE_LICENSE_ERROR:
                Log.e(TAG, "Error inactive license");
                setState(new ErrorPlaceholder(mContext, new OnleiheException("Error inactive license"), this::retryInactiveLicense));
                setLoading(false);
                break;
            default:
                Log.e(TAG, "BOOK file open UNKNOWN CODE: " + value);
                setState(new ErrorPlaceholder(mContext, new OnleiheException("BOOK file open UNKNOWN CODE: " + value), this::retryUnknownError));
                setLoading(false);
                break;
        }
    }

    /**
     * This retry and the ones below all reopen the same way; they differ only in the case that
     * installs them.
     */
    private void retryFileOpen(View v) {
        openBook(viewRef);
    }

    private void retryBadPassword(View v) {
        openBook(viewRef);
    }

    /**
     * Expects the book from the failed open to still be set, since the token is passed to it.
     */
    private void continueAuthentication(UserLoginResponse response) {
        book.continueCareAuthenticationWithToken(response.accessToken);
    }

    /**
     * Loading is cleared in both branches. A backend network error only tells the view that
     * authentication was cancelled and shows no placeholder. Any other error shows a placeholder
     * with a retry.
     */
    private void handleAuthenticationError(ReaderCallbacks callbacks, String value, Throwable e) {
        setLoading(false);
        if (ErrorHelper.isBackendNetworkError(e)) {
            if (callbacks != null) {
                callbacks.onAuthenticationCancelled();
            }
        } else {
            setState(new ErrorPlaceholder(mContext, new OnleiheException("BOOK file open CARE AUTHENTICATION: " + value), this::retryAuthentication));
        }
    }

    private void retryAuthentication(View v) {
        openBook(viewRef);
    }

    private void retryDownload(View v) {
        openBook(viewRef);
    }

    private void retryExpiredLicense(View v) {
        openBook(viewRef);
    }

    private void retryInactiveLicense(View v) {
        openBook(viewRef);
    }

    private void retryUnknownError(View v) {
        openBook(viewRef);
    }

    @Override
    public void onTextSelection(String selectedText) {
        // Selections reported outside text selection mode are dropped.
        if (isTextSelectionMode()) {
            setCurrentTextSelection(selectedText);
        }
    }

    public String getCurrentTextSelection() {
        return currentTextSelection;
    }

    public void setCurrentTextSelection(String currentTextSelection) {
        // TextUtils.equals treats two nulls as equal, so clearing an empty selection fires no
        // notification.
        if (!TextUtils.equals(this.currentTextSelection, currentTextSelection)) {
            this.currentTextSelection = currentTextSelection;
            notifyPropertyChanged(BR.currentTextSelection);
        }
    }

    @Override
    public void onAnnotationClicked(Care_Annotation annotation) {
        // Ignored in text selection mode. Otherwise it closes the options panel first, so the note
        // and the options are never both shown from here.
        if (!isTextSelectionMode()) {
            if (isShowingOptions()) {
                setShowingOptions(false);
            }
            setCurrentNote(annotation);
            setShowingNote(true);
        }
    }

    @Override
    public void onViewCreated(View view) {
        final ReaderCallbacks callbacks = viewRef.get();
        if (callbacks != null) {
            callbacks.onViewCreated(view);
        }
    }

    @Override
    public void onDownloadProgress(float progress) {
        Log.i(TAG, "progress: " + progress);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final ReaderCallbacks callbacks = viewRef.get();
        // Returns false when the view is gone, so the touch is not consumed.
        return callbacks != null && callbacks.onTouch(v, event);
    }

    @Override
    public void onPageChanged(Care_Position pos, Care_Chapter currentChapter) {
        // A null position is ignored entirely, so loading stays on. Page -1 leaves the page fields
        // alone but still clears loading and updates chapter and bookmarks. For example, moving
        // from page 12 to 13 sets both page fields to 13.
        if (pos != null) {
            int currentPage = pos.getPage();
            Log.i(TAG, "onPageChanged to " + currentPage);
            setLoading(false);
            if (currentPage != -1) {
                if (currentPage != this.mCurrentPage) {
                    // The fields are written directly rather than through setSliderCurrentPage, so each
                    // change notifies once per property.
                    this.sliderCurrentPage = currentPage;
                    this.mCurrentPage = currentPage;
                    notifyPropertyChanged(BR.currentPage);
                    notifyPropertyChanged(BR.sliderCurrentPage);
                }
            }
            setCurrentChapter(currentChapter);
            // Runs after every non-null position, so the bookmark icon follows the page.
            refreshBookmarkState();
        }
    }

    public Care_Chapter getCurrentChapter() {
        return currentChapter;
    }

    /**
     * Compares by reference, so a new chapter object for the same chapter still notifies.
     */
    public void setCurrentChapter(Care_Chapter currentChapter) {
        if (this.currentChapter != currentChapter) {
            Log.i(TAG, "Changed chapter to '" + (currentChapter != null ? currentChapter.name : "unknown") + "'");
            this.currentChapter = currentChapter;
            notifyPropertyChanged(BR.currentChapter);
        }
    }

    @Override
    public void onPaginationEvent(Care_Book.PaginationEvent event) {
        Log.i(TAG, "paginationEvent: " + event.name());
        if (book != null && event == Care_Book.PaginationEvent.PAGINATION_OK) {
            ReaderPositions.resolvePage(book, book.currentPosition(), this::restorePage);
            notifyPropertyChanged(BR.pageCount);
            setPagingAvailable(true);
            // Written directly so the setters below compare stored values against what the book
            // actually uses; a stale field equal to the stored value would make the setter skip
            // applying it.
            mFontSize = book.getFontSize();
            notifyPropertyChanged(BR.fontSize);
            borderSize = book.getBorderSize();
            notifyPropertyChanged(BR.borderSize);
            colorScheme = book.getColors();
            notifyPropertyChanged(BR.color);

            final String fontSizeStr = mStorageUtil.getString("tea_" + bookId + "_font");
            if (fontSizeStr != null) {
                try {
                    setFontSize(Integer.parseInt(fontSizeStr));
                } catch (Exception e) {
                    // font size could not be loaded
                }
            }
            final String borderSizeStr = mStorageUtil.getString("tea_" + bookId + "_border_size");
            if (borderSizeStr != null) {
                try {
                    setBorderSize(BorderSize.valueOf(borderSizeStr));
                } catch (Exception e) {
                    // border size could not be loaded
                }
            }
            final String colorSchemeStr = mStorageUtil.getString("tea_" + bookId + "_background_color");
            if (colorSchemeStr != null) {
                try {
                    setColorScheme(Care_Book.Color.valueOf(colorSchemeStr));
                } catch (Exception e) {
                    // color scheme could not be loaded
                }
            }
            // Loading is cleared last, after all stored settings have been applied.
            setLoading(false);
        }
    }

    /**
     * Same update as onPageChanged(), but unconditional, so it also runs when the page is
     * unchanged.
     */
    private void restorePage(int page) {
        this.sliderCurrentPage = page;
        this.mCurrentPage = page;
        notifyPropertyChanged(BR.currentPage);
        notifyPropertyChanged(BR.sliderCurrentPage);
    }

    @Override
    public void onSearchStatus(final Care_Book.SearchEvent status, List<SearchResult> results) {
        // Copies the field once; results are dropped if no search controller has been created yet.
        final TeaSearchListViewModel searchVM = this.searchController;
        if (searchVM != null) {
            searchVM.onSearchStatus(status, results);
        }
    }

    // navigation
    public void nextPage() {
        // Loading stays on until onPageChanged() reports the new position; a loaded book is
        // required.
        setLoading(true);
        Log.i(TAG, "nextPage");
        book.openPageRight();
    }

    public void previousPage() {
        setLoading(true);
        Log.i(TAG, "previousPage");
        book.openPageLeft();
    }

    // menu stuff

    private boolean listActionMode;
    private boolean textSelectionMode;

    public boolean isListActionMode() {
        return listActionMode;
    }

    /**
     * Only stored and bound here.
     */
    public void setListActionMode(boolean listActionMode) {
        if (this.listActionMode != listActionMode) {
            this.listActionMode = listActionMode;
            notifyPropertyChanged(BR.listActionMode);
        }
    }

    public boolean isTextSelectionMode() {
        return textSelectionMode;
    }

    public void setTextSelectionMode(boolean textSelectionMode) {
        if (this.textSelectionMode != textSelectionMode) {
            // Leaving the mode clears the selection first, and the selection's notification fires
            // before the mode's. The mode is bound under noteActionMode.
            if (!textSelectionMode) {
                setCurrentTextSelection(null);
            }
            this.textSelectionMode = textSelectionMode;
            notifyPropertyChanged(BR.noteActionMode);
        }
    }

    public boolean isShowingOptions() {
        return showingOptions;
    }

    public void setShowingOptions(boolean showingOptions) {
        // Ignored without a book. Both show and hide reset the slider and the last-read marker to
        // the current page, so scrubbing starts from where the reader is. External links in the
        // book are disabled while the options are shown.
        if (book != null) {
            if (this.showingOptions != showingOptions) {
                this.showingOptions = showingOptions;
                setSliderLastReadPage(mCurrentPage);
                setSliderCurrentPage(mCurrentPage);
                book.disableExternalLinks(showingOptions);
                notifyPropertyChanged(BR.showingOptions);
            }
        }
    }

    void refreshBookmarkState() {
        if (book != null) {
            // The bookmark lookup runs through AppUtils.runAsync. Its result sets
            // bookmarkOnCurrentPage, where a null or empty list means not bookmarked.
            AppUtils.runAsync(book::getBookmarksForCurrentPage, this::updateBookmarkState);
        }
    }

    /**
     * A null or empty list means the page is not bookmarked.
     */
    private void updateBookmarkState(List bookmarks) {
        setBookmarkOnCurrentPage(bookmarks != null && !bookmarks.isEmpty());
    }

    // constants

    public enum BorderSize {
        /**
         * The int values are what book.setBorderSize() receives and book.getBorderSize() returns.
         */
        NORMAL(20),
        NARROW(0),
        BROAD(100);

        private int value;

        BorderSize(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Only 0 and 100 map to NARROW and BROAD; any other value, such as 55, maps to NORMAL.
         */
        public static BorderSize fromValue(int i) {
            if (i == NARROW.value) {
                return NARROW;
            } else if (i == BROAD.value) {
                return BROAD;
            } else {
                return NORMAL;
            }
        }
    }

    /**
     * Implemented by the view. getActivity() supplies the activity handed to the book factory, and
     * onTouch() decides whether the book's touch is consumed.
     */
    public interface ReaderCallbacks {
        void onBookOpened();

        void onAuthenticationCancelled();

        void onBookAttached(Care_Book book);

        Activity getActivity();

        boolean onTouch(View v, MotionEvent event);

        void onViewCreated(View view);
    }

}
