/*
 * Hosts a book reader's page display as a ViewAnimator with three full-size children: slot 0 holds
 * the reader's content view once a book is bound, slot 1 a captured bitmap of the current page,
 * and slot 2 a spare image. For a page turn, a tap callback freezes the current page into slot 1,
 * moves to CHANGING_PAGE, arms a direction-specific animation and asks the reader's navigation for
 * the next or previous page. The ReaderState machine in changeState decides when touch input is
 * accepted and when a loading indicator appears after a delay. Text selection, annotation menus
 * and fixed-layout zoom all share one ActionMode field. addListener must run before any touch or
 * pinch callbacks, because they use the reader and overlay controller that it creates.
 */
package de.lorbevex.ekz.onleihe.reader.reader.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ViewAnimator;

import de.lorbevex.ekz.onleihe.reader.R;
import de.lorbevex.ekz.onleihe.reader.ReaderMainActivity;
import de.lorbevex.ekz.onleihe.reader.reader.BookmarkItem;
import de.lorbevex.ekz.onleihe.reader.reader.ReaderBase;
import de.lorbevex.ekz.onleihe.reader.reader.ReaderNavigation;
import de.lorbevex.ekz.onleihe.reader.reader.ReaderTouchListener;
import de.lorbevex.ekz.onleihe.reader.reader.TouchEvents;
import de.lorbevex.ekz.onleihe.reader.reader.ui.theme.ReadingTheme;
import de.lorbevex.ekz.onleihe.reader.utils.Point2D;

/**
 * Receives tap, long-press, selection and pinch callbacks, and in addListener registers itself
 * with the reader's navigation and as its paint listener.
 */
public class RMSDKPageLayout extends ViewAnimator implements TouchEvents, ReaderNavigation.NavigationListener {

    /**
     * Children whose tag equals this marker are skipped by updateChildVisibility, so the loading
     * progress bar keeps whatever visibility the loading delay gives it.
     */
    public static final String ignoreViewTag = new String("IGNORE_THIS_VIEW");
    /**
     * The Context
     */
    private Context mContext;
    /**
     * the display view for captured page
     */
    private ImageView currentPageImage;
    /**
     * the display view for target page
     */
    private ImageView nextPageImage;
    /**
     * Reader-interface
     */
    private ReaderBase reader;
    /**
     * Holds the same object as reader, which compiles only because ReaderBase is a ReadableSource;
     * closeBook does not clear it, so onMeasure still routes size changes through
     * VIEWPORT_CHANGED, where the null reader makes them no-ops.
     */
    private ReadableSource boundReader;
    /**
     * Created anew in each addListener call and given the content view plus viewport rectangle on
     * INITIALIZING and VIEWPORT_CHANGED; closed and nulled in closeBook.
     */
    private ReaderTouchListener viewportRenderer;
    /**
     * Created in addListener and nulled in closeBook; the tap, pinch and page-change handlers call
     * it without a null check, so they need a bound book.
     */
    private PageOverlayController navigationController;
    /**
     * Active text-selection action mode.
     */
    private ActionMode actionMode;
    /**
     * Flag if the Action-Mode is already focused
     */
    private boolean actionModeFocused = false;
    /**
     * Supplies the background colour of the captured page image and, when the reader asks for an
     * inverted cache, the colours the cached bitmap is drawn with.
     */
    private ReadingTheme theme;
    /**
     * The animations, per transition direction
     */
    private AnimationPair currentAnimations = new AnimationPair();
    /**
     * These three pairs are reloaded by initAnimations on every addListener; setAnimation copies
     * one of them into currentAnimations, which updateChildVisibility reads.
     */
    private final AnimationPair nextAnimations = new AnimationPair();
    private final AnimationPair previousAnimations = new AnimationPair();
    private final AnimationPair openingAnimations = new AnimationPair();
    /**
     * Looked up by id on INITIALIZING or OPENING_BOOK, whichever runs first; stopLoadingDelay
     * dereferences it, so one of those states must have run before.
     */
    private View loadingProgressBar;
    /**
     * the height of the current viewport
     */
    private int viewportHeight = 0;
    /**
     * the width of the current viewport
     */
    private int viewportWidth = 0;
    /**
     * Gates taps and non-forced clearSelection; CHANGING_PAGE, RENDERING_PAGE and zoom turn it
     * off, IDLE and exitZoomMode turn it back on.
     */
    private boolean touchEnabled = false;
    /**
     * Read on the UI thread by the delayed task just before it shows the bar, so a stop within the
     * 500 ms delay keeps the bar hidden even if the sleep was not interrupted.
     */
    private boolean loadingShown = false;
    /**
     * the thread to delay loading-progress
     */
    private Thread loadingThread = null;

    /**
     * INITIALIZING and VIEWPORT_CHANGED are never stored, because changeState swaps them for the
     * current state; CREATED is the state until the first stored transition.
     */
    public enum ReaderState {

        CREATED, IDLE, INITIALIZING, OPENING_BOOK, CHANGING_PAGE, RENDERING_PAGE, PAGE_ZOOM_PINCH_STARTED, PAGE_ZOOM_IN_PROGRESS, PAGE_ZOOMED, VIEWPORT_CHANGED, FONT_SIZE_SCALING
    }

    /**
     * the current state of the reader
     */
    private ReaderState state = ReaderState.CREATED;

    /**
     * Constructor that is called when inflating the view from XML.
     *
     * @param context the context
     * @param attrs the attrs
     *
     */
    public RMSDKPageLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Both constructors run the same setup, so children exist whether the view is inflated or
        // built in code.
        initialize(context);
    }

    /**
     * Constructor that is called when creating the view from code.
     *
     * @param context the context
     */
    public RMSDKPageLayout(Context context) {
        super(context);
        initialize(context);
    }

    /**
     * Creates the page image views and adds them as children.
     */
    public void initialize(Context context) {

        // Child order matters: addListener replaces index 0 with the reader's content view, and
        // captureCurrentPage shows index 1.
        this.mContext = context;
        // initialize internal structures
        currentPageImage = new ImageView(mContext);
        nextPageImage = new ImageView(mContext);

        // Placeholder that keeps index 0 occupied until a reader's content view takes its place.
        addView(new ImageView(mContext), 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        addView(currentPageImage, 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        addView(nextPageImage, 2, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    }

    /**
     * start the delayed loading-progreass
     */
    private void startLoadingDelay() {
        // Interrupting the previous thread ends its 500 ms sleep without posting, so the bar
        // appears 500 ms after the latest start; a thread already past its sleep still posts, but
        // that post checks loadingShown.
        if (loadingThread != null) {
            loadingThread.interrupt();

        }
        loadingThread = new Thread(new DelayedLoadingTask());
        loadingThread.start();
        loadingShown = true;
    }

    private void stopLoadingDelay() {
        // Interrupting only a live thread, then clearing loadingShown, covers both a pending delay
        // and a post already queued on the UI thread.
        if (loadingThread != null && loadingThread.isAlive()) {
            loadingThread.interrupt();
        }
        loadingThread = null;
        loadingShown = false;
        loadingProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * set a new reader-state
     */
    public void changeState(ReaderState newState) {
        // Cleared only when IDLE is redirected to PAGE_ZOOMED: the nested call has already stored
        // PAGE_ZOOMED, and storing IDLE afterwards would overwrite it.
        boolean stableState = true;
        switch (newState) {
            case CREATED:
                break;
            // With no break, INITIALIZING falls through to VIEWPORT_CHANGED, so first setup also
            // pushes the viewport size to the reader and touch renderer.
            case INITIALIZING:
                // initialize viewport-renderer and attach active reader to current view
                loadingProgressBar = this.findViewById(R.id.rmsdk__page_loading_progress_bar);
                loadingProgressBar.setTag(ignoreViewTag);
                touchEnabled = true;
            case VIEWPORT_CHANGED:
                // Before addListener the reader is null and only the size fields matter; they are
                // applied when addListener later triggers INITIALIZING again.
                if (reader != null) {
                    reader.viewportChanged(viewportWidth, viewportHeight);
                    viewportRenderer.attachContentView(reader.getContentView(), new Rect(0, 0, viewportWidth, viewportHeight));
                }
                // viewport updates keep the current state
                newState = state;
                break;
            case OPENING_BOOK:
                // addListener can reach OPENING_BOOK before the first measure, i.e. before
                // INITIALIZING has looked the bar up.
                if (loadingProgressBar == null) {
                    loadingProgressBar = this.findViewById(R.id.rmsdk__page_loading_progress_bar);
                }
                // Animations are cleared first so the switch to the blank or captured slot 1 is
                // instant; the opening fade-in is armed only for the later switch to content.
                clearAnimations();
                setDisplayedChild(1);
                setAnimation(openingAnimations);
                if (loadingProgressBar != null) {
                    startLoadingDelay();
                    loadingProgressBar.setTag(ignoreViewTag);
                }
                break;
            case CHANGING_PAGE:
                touchEnabled = false;
                startLoadingDelay();
                break;
            case PAGE_ZOOM_IN_PROGRESS:
            case RENDERING_PAGE:
                startLoadingDelay();
                touchEnabled = false;
                break;
            case IDLE:
                // An IDLE that arrives while a fixed-layout zoom is running or done becomes
                // PAGE_ZOOMED, keeping touch off. Example: state PAGE_ZOOM_IN_PROGRESS,
                // changeState(IDLE) stores PAGE_ZOOMED and hides the loading bar.
                if (state == ReaderState.PAGE_ZOOM_IN_PROGRESS | state == ReaderState.PAGE_ZOOMED) {
                    changeState(ReaderState.PAGE_ZOOMED);
                    stableState = false;
                } else {
                    stopLoadingDelay();
                    touchEnabled = true;
                }
                break;
            case PAGE_ZOOM_PINCH_STARTED:
                // Only entering this state opens the zoom action mode, so repeated pinch-start
                // events reuse it.
                if (state != newState) {
                    ensureZoomActionMode();
                    reader.finishAction();
                }
                break;
            case PAGE_ZOOMED:
                touchEnabled = false;
                stopLoadingDelay();
                break;
            case FONT_SIZE_SCALING:
                // As with pinch start, only the entry into font scaling refreshes the overlay and
                // ends the reader's current action.
                if (state != newState) {
                    navigationController.refreshLayout();
                    reader.finishAction();
                }
                break;
            default:
                Log.e("de.lorbevex.ekz.onleihe", "Error in changeState(): Invalid readerState value.");
        }
        if (stableState) {
            state = newState;
        }
    }

    /**
     * add listener for page-changes
     */
    public void addListener(ReaderBase readerBase, ReadingTheme customTheme) {
        // initialize animations
        initAnimations();

        // Both references are assigned before the null check, so passing null unbinds the reader
        // without touching views or listeners.
        boundReader = readerBase;
        reader = readerBase;
        if (readerBase == null) {
            return;
        }
        // The content view takes over slot 0 so setDisplayedChild(0) shows the live page and slot
        // 1 stays the capture.
        this.removeViewAt(0);
        this.addView(readerBase.getContentView(), 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        clearAnimation();
        // A loaded book goes straight to the content view after a cache refresh; otherwise
        // OPENING_BOOK shows slot 1 with the delayed loading bar.
        if (readerBase.isBookLoaded()) {
            readerBase.getCache().updateCache();
            setDisplayedChild(0);
        } else {
            changeState(ReaderState.OPENING_BOOK);
        }
        // initialize touch-listener
        viewportRenderer = new ReaderTouchListener(mContext, this);

        // initialize navigation-overlay-control
        navigationController = new PageOverlayController(this, readerBase, mContext, customTheme);
        // The context must be a ReaderMainActivity, or this cast throws.
        navigationController.setReadingSettings(((ReaderMainActivity) mContext).getThemeManager());

        // start navigation-listener
        readerBase.getReaderNavigation().addListener(this);
        // add listener for completed navigation
        readerBase.setPaintListener(this);
        // apply theme
        this.setTheme(customTheme);
        // initialize once the viewport size is known
        if (viewportHeight > 0 && viewportWidth > 0) {
            // If the view has not yet been measured, onMeasure sends INITIALIZING when a non-zero
            // size first arrives.
            changeState(ReaderState.INITIALIZING);
        }
    }

    public void setTheme(ReadingTheme customTheme) {
        this.theme = customTheme;
        if (navigationController != null) {
            navigationController.setTheme(theme);

        }
        // getColorHex must give the hex digits without '#', e.g. "FFFFFF" becomes "#FFFFFF";
        // Color.parseColor accepts only six or eight digits after the '#' and throws otherwise,
        // and a null theme throws here.
        this.currentPageImage.setBackgroundColor(Color.parseColor("#" + theme.getColorHex(ReadingTheme.ColorKey.BACKGROUNDCOLOR)));
    }

    /**
     * initialize the navigation-animations
     */
    private void initAnimations() {
        // Forward turns fade the new page in while the old slides left; backward turns slide it
        // right; all take 250 ms. The out animations and the opening fade-in clear the captured
        // bitmap and refresh the cache when they end.
        nextAnimations.inAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
        nextAnimations.outAnimation = AnimationUtils.loadAnimation(mContext, R.anim.rmsdk__slide_out_left);
        nextAnimations.inAnimation.setDuration(250);
        nextAnimations.outAnimation.setDuration(250);
        nextAnimations.outAnimation.setAnimationListener(new CacheRefreshListener());

        previousAnimations.inAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
        previousAnimations.outAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.slide_out_right);
        previousAnimations.inAnimation.setDuration(250);
        previousAnimations.outAnimation.setDuration(250);
        previousAnimations.outAnimation.setAnimationListener(new CacheRefreshListener());

        openingAnimations.inAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
        openingAnimations.inAnimation.setDuration(250);
        openingAnimations.inAnimation.setAnimationListener(new CacheRefreshListener());

    }

    /**
     * set the current animation-pair
     */
    private void setAnimation(final AnimationPair animationPair) {
        // Resetting lets the reused Animation objects start again from the beginning on their next
        // run.
        if (animationPair.inAnimation != null) {
            animationPair.inAnimation.reset();
        }
        if (animationPair.outAnimation != null) {
            animationPair.outAnimation.reset();
        }
        // Copying the fields instead of assigning the pair means clearAnimations nulls only
        // currentAnimations and leaves the stored pairs intact.
        currentAnimations.inAnimation = animationPair.inAnimation;
        currentAnimations.outAnimation = animationPair.outAnimation;

        setInAnimation(animationPair.inAnimation);
        setOutAnimation(animationPair.outAnimation);
    }

    /**
     * clear current animations
     */
    private void clearAnimations() {
        currentAnimations.inAnimation = null;
        currentAnimations.outAnimation = null;
        setInAnimation(null);
        setOutAnimation(null);
    }

    /**
     * check direction of top-layer-navigation
     *
     * @return direction-flag
     */
    public boolean navigatePrevious() {
        // Returns the navigation's right-to-left flag, or false when no reader or navigation is
        // bound.
        return reader != null && reader.getReaderNavigation() != null
                ? reader.getReaderNavigation().isRightToLeft()
                : false;
    }

    /**
     * capture page-image before page-change
     */
    private void captureCurrentPage() {

        if (reader == null) {
            return;
        }
        // The bitmap is fetched on the calling thread; the theme is passed only when the reader
        // wants the cached page inverted, otherwise null.
        final Bitmap pageImage =
                reader.shouldInvertPageCache()
                ? reader.getCache().getCurrent(theme)
                : reader.getCache().getCurrent(null);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null bitmap leaves the previous image in place, yet slot 1 is still shown so
                // the frozen page covers the content view while it repaints.
                if (pageImage != null) {
                    RMSDKPageLayout.this.currentPageImage.setImageBitmap(pageImage);
                }
                // When called on the UI thread this block runs at once, so the instant switch
                // happens before the caller arms its page-turn animation for the return to slot 0.
                clearAnimations();
                setDisplayedChild(1);
            }
        });
    }

    public ReadingTheme getCustomTheme() {
        return theme;
    }

    public void showReaderPage(boolean showIt) {
        if (showIt) {
            // A false argument leaves the display unchanged.
            setDisplayedChild(0);
        }
    }

    /**
     * Handle the measure task
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes come from the specs whatever their mode. Example: 0x0 to 1080x1920 sends
        // INITIALIZING; a later 1920x1080 sends VIEWPORT_CHANGED.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // store current width and height of screen
        if (this.viewportWidth != width || this.viewportHeight != height) {
            // A stored zero width or height counts as not yet initialised, so 1080x0 followed by
            // 1080x1920 sends INITIALIZING twice.
            boolean initialize = this.viewportHeight == 0 || this.viewportWidth == 0;
            this.viewportHeight = height;
            this.viewportWidth = width;

            if (initialize) {
                changeState(ReaderState.INITIALIZING);
            } else if (boundReader != null) {
                this.changeState(ReaderState.VIEWPORT_CHANGED);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public boolean handleBackPressed() {
        // A non-forced clear, so it only ends selection or zoom while touch is enabled; the return
        // value reports whether the overlay is open.
        clearSelection(false);
        return navigationController != null ? navigationController.isOpen() : false;
    }

    public void onOrientationChange() {
        if (navigationController != null) {
            navigationController.onOrientationChange();
        }
        if (reader != null) {
            reader.onOrientationChange();
        }
    }

    /**
     * Shows the given child and hides the others, skipping views tagged to be ignored.
     */
    void updateChildVisibility(int whichChild) {
        // Replaces ViewAnimator's own visibility handling with the animations in
        // currentAnimations. Example: whichChild 1 fades slot 1 in, slides slot 0 out if it was
        // visible and sets it GONE.
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            Object tag = getChildAt(i).getTag();
            // Tagged children are skipped entirely, so neither visibility nor animation of the
            // progress bar changes here.
            if (tag == null || !tag.equals(ignoreViewTag)) {
                View child = getChildAt(i);
                if (i == whichChild) {
                    if (currentAnimations.inAnimation != null) {
                        child.startAnimation(currentAnimations.inAnimation);
                    }
                    child.setVisibility(View.VISIBLE);
                } else {
                    if (currentAnimations.outAnimation != null && child.getVisibility() == View.VISIBLE) {
                        child.startAnimation(currentAnimations.outAnimation);
                    } else if (child.getAnimation() == currentAnimations.inAnimation) {
                        child.clearAnimation();
                    }
                    child.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void setDisplayedChild(int whichChild) {
        // Indices wrap: with three children, 3 becomes 0 and -1 becomes 2.
        if (whichChild >= getChildCount()) {
            whichChild = 0;
        } else if (whichChild < 0) {
            whichChild = getChildCount() - 1;
        }

        boolean hasFocus = getFocusedChild() != null;
        updateChildVisibility(whichChild);
        if (hasFocus) {
            // Try to retain the focus at the first selected child
            requestFocus(FOCUS_FORWARD);
        }
    }

    /**
     * close current book and unbind listener
     */
    public void closeBook() {
        try {
            // Touch is disabled first so no tap starts navigation during teardown, and the forced
            // clearSelection runs while reader is still set, since it calls finishAction and
            // exitZoomMode on it.
            touchEnabled = false;
            navigationController.showMenu();
            clearSelection(true);
            if (viewportRenderer != null) {
                viewportRenderer.close();
            }
            if (navigationController != null) {
                navigationController.close();
            }
            if (reader != null) {
                reader.close();
            }
            if (loadingThread != null) {
                loadingThread.interrupt();
            }
        } catch (Exception e) {
            Log.e("de.lorbevex.ekz.onleihe", "Error while closing book !");
            e.printStackTrace();
        } finally {
            viewportRenderer = null;
            navigationController = null;
            loadingThread = null;
            reader = null;
        }
    }

    /**
     * handle navigation-listener
     */
    @Override
    public void onContentReady() {
        // Runs only when the reader is idle; the capture's UI block is queued before the state
        // change, so the frozen page is in place before RENDERING_PAGE starts the loading delay.
        if (state == ReaderState.IDLE) {
            captureCurrentPage();
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    changeState(ReaderState.RENDERING_PAGE);
                    setAnimation(openingAnimations);
                }
            });
        }
    }

    @Override
    public void onContentFailed() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A close between the failure and this UI block leaves no reader, and then nothing
                // is shown.
                if (reader == null || reader.getReaderNavigation() == null) {
                    return;
                }
                changeState(ReaderState.IDLE);
                showReaderPage(true);
            }
        });
    }

    @Override
    public void onPageStarted(ReaderNavigation.PageInfo info) {
    }

    @Override
    public void onPageFinished(ReaderNavigation.PageInfo info) {
    }

    @Override
    public void onPageChanged(ReaderNavigation.PageInfo info) {
        // Fixed-layout pages release the overlay; reflowable pages reset it.
        if (info.mIsFixedLayout) {
            navigationController.release();
        } else {
            navigationController.reset();
        }
    }

    @Override
    public void onPageCountChanged(int newLimit) {
        // The page count goes to the overlay as the progress maximum.
        if (reader != null) {
            // The new page count is the overlay's progress maximum.
            navigationController.setProgressMax(newLimit);
        }
    }

    @Override
    public void willNavigate() {
        // Forced, so a selection or zoom ends before navigation even while touch is disabled.
        clearSelection(true);
    }

    /**
     * Behaviour of taps (forward)
     */
    public void onTapForward(View view, MotionEvent motionEvent) {
        if (touchEnabled) {
            // The overlay decides if the touch is a page turn; if so it runs the block.
            navigationController.handleTouchIfNavigable(view, motionEvent, new Runnable() {
                @Override
                public void run() {
                    // At the last page the tap does nothing, so state and animation stay
                    // untouched.
                    if (reader.getReaderNavigation().isAtEnd()) {
                        return;
                    }
                    // Order matters: capture the page, enter CHANGING_PAGE (touch off, loading
                    // delay), arm the forward animation, then navigate, so the new page is
                    // revealed with that animation.
                    reader.finishAction();
                    // capture current picture on page
                    captureCurrentPage();
                    // change state
                    changeState(ReaderState.CHANGING_PAGE);
                    // set animation-state
                    setAnimation(nextAnimations);

                    // starts page-navigation to next page
                    reader.getReaderNavigation().goToNextPage();
                }
            });
        }
    }

    /**
     * Behaviour taps (backward)
     */
    public void onTapBackward(View view, MotionEvent motionEvent) {
        if (touchEnabled) {
            navigationController.handleTouchIfNavigable(view, motionEvent, new Runnable() {
                @Override
                public void run() {
                    // Mirrors the forward tap, stopping at the first page and using the
                    // slide-right pair.
                    if (reader.getReaderNavigation().isAtBeginning()) {
                        return;
                    }
                    reader.finishAction();
                    captureCurrentPage();
                    changeState(ReaderState.CHANGING_PAGE);
                    setAnimation(previousAnimations);
                    // starts page-navigation to previous page
                    reader.getReaderNavigation().goToPreviousPage();
                }
            });
        }
    }

    /**
     * handle click
     */
    public void onTouchClick(View view, MotionEvent motionEvent) {
        if (touchEnabled) {
            navigationController.hideIfOutside(view, motionEvent);
        }
        // The overlay is hidden only when touch is enabled, but the click always reaches the
        // reader in view-local coordinates.
        reader.onClick(new Point2D(motionEvent.getX(), motionEvent.getY()));
    }

    /**
     * handle long-press
     */
    public boolean onLongPress(View view, MotionEvent motionEvent) {
        return reader.onLongPress(new Point2D(motionEvent.getX(), motionEvent.getY()));
    }

    /**
     * handle long-press drag
     */
    public void onLongPressDragged(View aView, double aRawX, double aRawY) {
        // Unlike click and long press, which use view-local getX and getY, drags are forwarded in
        // raw coordinates.
        reader.onLongPressDragged(new Point2D(aRawX, aRawY));
    }

    /**
     * handle selection-changes
     */
    public boolean onSelectionChanged(View view, Point2D p1, Point2D p2) {
        return reader.onSelectionChanged(p1, p2);
    }

    public ActionMode startSelectionMode(SelectionActionModeCallback customSelectionActionModeCallback, boolean b) {
        // Overlay timers are cancelled even when no content view exists and null is returned.
        hideNavigation();
        View currentContentView = reader != null ? reader.getContentView() : null;
        if (currentContentView == null) {
            return null;
        }
        customSelectionActionModeCallback.setLayout(this);
        // An open mode is reused; its existing tag keeps any zoom flag, and only the highlight and
        // annotation fields are overwritten.
        actionMode = (actionMode == null) ? startActionMode(customSelectionActionModeCallback) : actionMode;
        // When true, clearSelection keeps the mode and only clears the content view's focus
        // instead of finishing it.
        actionModeFocused = b;
        Object o = actionMode.getTag();
        ReaderActionModeCallback.ActionModeTag tag;
        if (o != null) {
            tag = (ReaderActionModeCallback.ActionModeTag) o;
        } else {
            tag = new ReaderActionModeCallback.ActionModeTag(false, true, null);
        }
        tag.setHighlightAllowed(true);
        tag.setAnnotation(null);
        actionMode.setTag(tag);
        // restart the action mode if invalidating it fails
        try {
            // If invalidating throws a NullPointerException, a fresh mode is started and given the
            // same tag.
            actionMode.invalidate();
        } catch (NullPointerException npe) {
            Log.d("de.lorbevex.ekz.onleihe", "NullPointerException found in action-mode");
            actionMode = null;
            actionMode = startActionMode(customSelectionActionModeCallback);
            actionMode.setTag(tag);
        }
        return actionMode;
    }

    public void showActionMenu(BookmarkItem annotation) {

        View currentContentView = reader != null ? reader.getContentView() : null;
        if (currentContentView == null) {
            return;
        }
        // Reuses any open mode; a new one gets a listener that ignores item clicks and
        // destruction.
        actionMode = (actionMode == null) ? startActionMode(new SelectionActionModeCallback(new SelectionActionModeCallback.ActionModeListener() {

            @Override
            public void onActionModeDestroyed() {
            }

            @Override
            public boolean onActionItemSelected(MenuItem menuItem) {
                return false;
            }
        }, RMSDKPageLayout.this)) : actionMode;
        Object o = actionMode.getTag();
        ReaderActionModeCallback.ActionModeTag tag;
        if (o != null) {
            tag = (ReaderActionModeCallback.ActionModeTag) o;
        } else {
            tag = new ReaderActionModeCallback.ActionModeTag(false, false, annotation);
        }
        // The annotation is attached and highlighting disabled, unlike startSelectionMode, which
        // allows highlighting and drops the annotation.
        tag.setAnnotation(annotation);
        tag.setHighlightAllowed(false);
        actionMode.setTag(tag);
        actionMode.invalidate();
    }

    private ActionMode ensureZoomActionMode() {
        // A new zoom mode starts unless the current mode carries a tag that reports isZoomed, so a
        // pinch during zoom reuses it.
        boolean varMode = actionMode == null || ((ReaderActionModeCallback.ActionModeTag) actionMode.getTag()) == null || !((ReaderActionModeCallback.ActionModeTag) actionMode.getTag()).isZoomed();
        if (varMode) {
            SelectionActionModeCallback customZoomActionModeCallback = new SelectionActionModeCallback(new SelectionActionModeCallback.ActionModeListener() {
                @Override
                public void onActionModeDestroyed() {
                    // Destroying the zoom mode, by the user or by finish, leaves zoom through
                    // exitZoomMode.
                    exitZoomMode();
                }

                @Override
                public boolean onActionItemSelected(MenuItem menuItem) {
                    return false;
                }
            }, this);
            actionMode = startActionMode(customZoomActionModeCallback);
            touchEnabled = false;
            actionMode.setTag(new ReaderActionModeCallback.ActionModeTag(true, false, null));
            actionMode.invalidate();
            reader.setZoomed(true);
        }
        return actionMode;
    }

    /**
     * exit zoom-mode
     */
    void exitZoomMode() {
        if (reader != null && reader.isZoomed()) {
            // If resetting zoom needs a re-render, RENDERING_PAGE starts the loading delay;
            // otherwise state is first forced to IDLE so changeState(IDLE) is not redirected to
            // PAGE_ZOOMED and can stop the loading bar.
            if (reader.resetZoom()) {
                changeState(ReaderState.RENDERING_PAGE);
            } else {
                state = ReaderState.IDLE;
                changeState(ReaderState.IDLE);
            }
            reader.setZoomed(false);
        }
        ActionMode currentActionMode = actionMode;
        // Clearing the field before finish() means the zoom mode's destroy callback, which calls
        // this method again, finds no mode and, with zoom already off, does nothing more.
        actionMode = null;
        // Touch is re-enabled even after the RENDERING_PAGE branch, which had disabled it.
        touchEnabled = true;
        if (currentActionMode != null) {
            currentActionMode.finish();
        }
    }

    /**
     * handle page-zoom-start
     *
     * @param scaleVar pinch-scale
     * @return always <code>true</code>
     */
    public boolean onPinchStart(float scaleVar) {
        // Reflowable books treat a pinch as font scaling and pass the scale to the overlay;
        // fixed-layout books treat it as page zoom.
        if (!reader.isFixedLayout()) {
            changeState(ReaderState.FONT_SIZE_SCALING);
            navigationController.setZoomLevel(scaleVar);
        } else {
            changeState(ReaderState.PAGE_ZOOM_PINCH_STARTED);
        }
        return true;
    }

    /**
     * handle page-zoom-end
     *
     * @param scale pinch-scale
     * @return always <code>true</code>
     */
    public boolean onPinchEnd(float scale) {
        if (!reader.isFixedLayout()) {
            navigationController.pause();
            navigationController.dismiss();
            changeState(ReaderState.IDLE);
        } else if (scale != 0.0f && reader.scaleTo(scale)) {
            touchEnabled = false;
            changeState(ReaderState.PAGE_ZOOM_IN_PROGRESS);
        }
        return true;
    }

    public void hideNavigation() {
        if (navigationController != null) {
            // Only the overlay's timers are cancelled here.
            navigationController.cancelTimers();
        }
    }

    public PageOverlayController getNavigationController() {
        return navigationController;
    }

    public void clearSelection(boolean force) {
        // Non-forced calls act only while touch is enabled, so clearing is skipped during page
        // changes and zoom.
        if (force || touchEnabled) {
            // An unfocused mode is finished; a focused one stays open and only the content view
            // loses focus, yet both are dropped from the field.
            if (actionMode != null && !actionModeFocused) {
                actionMode.finish();
            } else if (actionMode != null && actionModeFocused) {
                if (reader != null) {
                    View currentContentView = reader.getContentView();
                    currentContentView.clearFocus();
                }
            }
            actionMode = null;
            actionModeFocused = false;
            if (reader != null) {
                reader.finishAction();
            }
            // Any zoom is also ended, so one call leaves neither selection nor zoom behind.
            exitZoomMode();
        }
    }

    /**
     * Inner holder-class for animations
     */
    private class AnimationPair {

        /**
         * Either field may be null; the opening pair has no out animation, and the View calls skip
         * null entries.
         */
        Animation inAnimation;
        Animation outAnimation;
    }

    /**
     * Refresh-handler for image-cache
     */
    private class CacheRefreshListener implements Animation.AnimationListener {

        @Override
        public void onAnimationEnd(Animation animation) {
            /* restore content after animation is finished */
            currentPageImage.setImageBitmap(null);
            if (reader != null && reader.getCache() != null) {
                reader.getCache().updateCache();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Task for delayed showing of the loading-progress-bar
     */
    class DelayedLoadingTask implements Runnable {

        @Override
        public void run() {
            try {
                // Waits 500 ms so fast operations never flash the bar; an interrupt during the
                // sleep ends the task without posting.
                Thread.sleep(500);
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingShown) {
                            loadingProgressBar.setVisibility(View.VISIBLE);
                        }
                    }
                });

            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * Empty marker type; the only use shown is the type of boundReader, which holds the bound
     * ReaderBase.
     */
    public static interface ReadableSource {
    }
}
