/*
 * Wraps a WebView so that touches are first handled by the page and then passed to gesture and
 * pinch detectors, which report taps, flings and scale steps through a shared UserEventDispatcher.
 * The caller's WebViewClient sits behind an internal client that records scale changes and
 * forwards every other callback. When a bitmap canvas is set, each frame is drawn into it as well
 * as onto the screen, and a rendering listener is told once the page has loaded. Text selection
 * opens the dispatcher's own selection action mode. It opens either when the platform asks for an
 * action mode or 250 ms after a context menu request.
 */
package de.lorbevex.ekz.onleihe.reader.reader.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.lorbevex.ekz.onleihe.interfaces.utils.JNIReaderBridge;
import de.lorbevex.ekz.onleihe.reader.reader.RenderingListener;

public class ReaderWebView extends WebView implements UserEventSource {

    private View.OnTouchListener touchListener;
    /**
     * Shared by the gesture listener, the scale listener and selection mode; every event it gets
     * is dropped until setUserEventListener supplies a listener.
     */
    private UserEventDispatcher userEventDispatcher = new UserEventDispatcher();
    
    public ReaderWebView(Context context) {
        super(context);
        init();
    }

    /**
     * Initialize gesture detection and zoom level changes.
     */
    private void init() {
        // The on-screen zoom buttons stay hidden, and overview mode with a wide viewport starts a
        // page that is wider than the view zoomed out to fit.
        getSettings().setDisplayZoomControls(false);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setUseWideViewPort(true);
        final GestureListener gestureListener = new GestureListener();
        gestureDetector = new GestureDetector(getContext(), gestureListener);
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        // This goes through the overridden setOnTouchListener, so the gesture listener is stored
        // in touchListener rather than registered with View; onTouchEvent feeds it after the
        // WebView has handled each event.
        setOnTouchListener(gestureListener);
        installDelegatingClient();
    }

    /**
     * Install a delegating web view client that forwards events to the client set by the caller.
     *
     * @see #setWebViewClient(WebViewClient)
     */
    private void installDelegatingClient() {
        // super is required because this class's setWebViewClient only stores the delegate; the
        // client installed here stays for the view's lifetime and uses the default behaviour while
        // no delegate is set.
        super.setWebViewClient(new WebViewClient() {
            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                super.onScaleChanged(view, oldScale, newScale);
                // Scale changes are recorded here and are not forwarded to the delegate.
                currentScale = newScale;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return clientDelegate != null ? clientDelegate.shouldOverrideUrlLoading(view, url) : super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (clientDelegate != null) {
                    clientDelegate.onPageStarted(view, url, favicon);
                } else {
                    super.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (clientDelegate != null) {
                    clientDelegate.onPageFinished(view, url);
                } else {
                    super.onPageFinished(view, url);
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return clientDelegate != null ? clientDelegate.shouldInterceptRequest(view, url) : super.shouldInterceptRequest(view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                if (clientDelegate != null) {
                    clientDelegate.onLoadResource(view, url);
                } else {
                    super.onLoadResource(view, url);
                }
            }

        });
    }

    /**
     * Notified from onDraw, and only while a bitmap canvas is set.
     */
    private RenderingListener renderingListener;

    /**
     * Set a rendering listener that is called when updates are made to the view.
     */
    public void setRenderingListener(RenderingListener renderingListener) {
        this.renderingListener = renderingListener;
    }

    /**
     * Read on every callback, so replacing it takes effect from the next event; null means default
     * handling.
     */
    private WebViewClient clientDelegate;
    /**
     * Set a web view client that will get all async events coming from the WebView implementation.
     */
    @Override
    public void setWebViewClient(WebViewClient client) {
        // Does not call super, so the internal client from installDelegatingClient stays installed
        // and forwards to this one.
        this.clientDelegate = client;
    }

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private boolean pinchZoomEnabled = false;

    /**
     * Set if pinch zoom is enabled.
     * @param enabled the enabled flag
     */
    public void setPinchZoomEnabled(boolean enabled) {
        pinchZoomEnabled = enabled;
        // Turns the WebView's built-in pinch zoom on or off; the on-screen buttons stay hidden
        // because of init.
        getSettings().setBuiltInZoomControls(enabled);
    }

    /**
     * When non-null, onDraw paints each frame into this canvas before painting the screen.
     */
    Canvas bitmapCanvas;

    public void setBitmapCanvas(Canvas bitmapCanvas) {
        this.bitmapCanvas = bitmapCanvas;
    }


    /**
     * Get the rendered canvas.
     */
    public Canvas getRenderedCanvas() {
        return renderedCanvas;
    }


    /**
     * Set touch listener
     */
    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
        // Replaces the stored listener rather than adding one, which drops the gesture listener
        // set in init; onTouch calls it without a null check, so it needs a non-null listener.
        touchListener = l;
    }

    Canvas renderedCanvas;
    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmapCanvas != null) {
            // The offscreen canvas is painted first, so renderedCanvas already holds the current
            // frame when the screen is drawn and the listener runs.
            super.onDraw(bitmapCanvas);
            renderedCanvas = bitmapCanvas;
            super.onDraw(canvas);
            // The listener fires only once loading reports 100 percent and the content has height,
            // and after that on every redraw, not just once.
            if ((getProgress() == 100) && (getContentHeight() > 0) && (renderingListener != null)) {
                renderingListener.onUpdate();
            }
        } else {
            super.onDraw(canvas);
        }
    }

    private float currentScale = 1.0f;
    /**
     * Turns pinch steps into signed units: each onScale reports (factor - 1) * 5 for that step,
     * while the running sum, clamped to [-1, 1], is reported at onScaleEnd and then reset.
     * Example: a factor of 1.04 gives about 0.2; six such steps sum to 1.2, clamped to 1; a factor
     * of 0.9 gives -0.5.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        float accumulatedScale = 0;
        final float upperLimit = 1;
        final float lowerLimit = -1;
        final float scaleLimit = 5;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning true makes the detector go on delivering onScale and onScaleEnd for this
            // gesture.
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            //current ratio of input position and last position. 1.0 is no movement. more than 1 is getting bigger, less than 1 is getting smaller
            float scaleFactor = detector.getScaleFactor();

            //change of scale, amplified by scaleLimit
            float accumulationMultiplier = scaleFactor-1;
            accumulationMultiplier *= scaleLimit;

            accumulatedScale += accumulationMultiplier;

            //limit the accumulated units
            accumulatedScale = (accumulatedScale > upperLimit) ? upperLimit : accumulatedScale;
            accumulatedScale = (accumulatedScale < lowerLimit) ? lowerLimit : accumulatedScale;

            //only notify when the scale changed
            if (accumulationMultiplier != 0) {
                userEventDispatcher.onScale(ReaderWebView.this, accumulationMultiplier);
            }

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
            userEventDispatcher.onScaleEnd(ReaderWebView.this, accumulatedScale);
            accumulatedScale = 0;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The WebView handles scrolling, zooming and selection first, and its result is returned;
        // the gesture listener's result is ignored.
        boolean result = super.onTouchEvent(event);
        onTouch(this, event);
        return result;
    }

    /**
     * Forward touch events to the registered touch listener.
     */
    public boolean onTouch(View v, MotionEvent event) {
        return touchListener.onTouch(v, event);
    }


    /**
     * Feeds touch events to the gesture and scale detectors and dispatches the detected gestures.
     */
    private class GestureListener implements View.OnTouchListener, GestureDetector.OnGestureListener {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // The scale detector sees every event, even when the gesture detector consumes it, so
            // pinch tracking stays current.
            scaleDetector.onTouchEvent(motionEvent);
            return gestureDetector.onTouchEvent(motionEvent);
        }


        @Override
        public boolean onDown(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            // Taps and flings are the only gestures forwarded; scroll, show-press and long press
            // are ignored here.
            return userEventDispatcher.onSingleTap(ReaderWebView.this, motionEvent);
        }

        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float x, float y) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float x, float y) {
            // The dispatcher turns the fling into a swipe direction using distance and velocity
            // thresholds.
            return userEventDispatcher.onFling(ReaderWebView.this, motionEvent, motionEvent1, x, y);
        }
    }


    /**
     * Set the user event listener.
     *
     * @param l the listener
     */
    @Override
    public void setUserEventListener(UserEventDispatcher.UserEventListener l) {
        userEventDispatcher.setUserEventListener(l);
    }


    /**
     * Zoom out until minimum zoom is reached. It repeats calls to {@link #zoomOut()}
     * for full zoom out.
     */
    public void zoomOutFully() {
        // Posted so that the loop runs on the UI thread after pending work; zoomOut returns false
        // once the view cannot zoom out further, which ends the loop.
        post(new Runnable() {
            @Override
            public void run() {
                boolean zoomed = true;

                while (zoomed) {
                    zoomed = zoomOut();
                }

            }
        });
    }

    /**
     * Set whenever a selection mode starts; onCreateContextMenu clears it and checks it 250 ms
     * later so that it does not open a second selection mode.
     */
    private boolean actionModeStarted = false;

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        // The platform's callback is ignored and the selection callback built below is used with
        // force set to true.
        return startSelectionMode(true);
    }

    private ActionMode startSelectionMode(boolean force) {
        actionModeStarted = true;

        // Returns null when no user event listener is set. Both exits clear focus, and the false
        // from onActionItemSelected becomes the result of
        // SelectionActionModeCallback.onActionItemClicked.
        return userEventDispatcher.createActionMode(new SelectionActionModeCallback(new SelectionActionModeCallback.ActionModeListener() {
            @Override
            public void onActionModeDestroyed() {
                clearFocus();
            }

            @Override
            public boolean onActionItemSelected(MenuItem item) {
                clearFocus();
                return false;
            }
        }, null), force);
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        // No menu items are added. Instead, selection mode starts after 250 ms with force false,
        // unless startActionMode has run in the meantime.
        actionModeStarted = false;
        JNIReaderBridge.runOnUiThreadAfterDelay(new Runnable() {
            @Override
            public void run() {
                if (!actionModeStarted) {
                    startSelectionMode(false);
                }
            }
        }, 250);
    }
}
