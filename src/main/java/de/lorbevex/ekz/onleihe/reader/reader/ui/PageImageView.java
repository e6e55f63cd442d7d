/*
 * Each touch goes first to the scale detector, then to the gesture detector, then to the listener
 * given to setOnTouchListener. That listener is kept in a field rather than registered with the
 * view. The image view's own touch handling runs only when none of these claims the event. Drawing
 * applies the zoom matrix, then the image view's fit-centre drawing, then the overlay under the
 * image matrix, so page and overlay zoom together. currentZoom and zoomMatrix change together on
 * each pinch step and return to identity only in resetZoom.
 */
package de.lorbevex.ekz.onleihe.reader.reader.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Shows the page bitmap the reader painted, with the selection overlay drawn over it, and turns
 * touches into the user events of UserEventDispatcher (tap, long press, swipe, pinch). With pinch
 * zoom enabled, a pinch scales the page about the pinch centre.
 */
public class PageImageView extends ImageView implements UserEventSource {

    private final boolean doublePage;
    private final UserEventDispatcher userEventDispatcher = new UserEventDispatcher();
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private View.OnTouchListener touchListener;
    private Bitmap overlayImage;
    /**
     * Off by default: pinches change nothing until setPinchZoomEnabled(true).
     */
    private boolean pinchZoomEnabled = false;
    /**
     * Product of all pinch factors since the last reset; for example, factors 1.5 then 0.8 give
     * 1.2.
     */
    private float currentZoom = 1.0f;
    private final Matrix zoomMatrix = new Matrix();

    public PageImageView(Context context, boolean doublePage) {
        super(context);
        this.doublePage = doublePage;
        setScaleType(ScaleType.FIT_CENTER);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event keeps the rest of the gesture coming to this view;
                // without it, no tap, long press or fling would be reported.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Fires only once the double-tap timeout passes with no second tap, so single taps
                // arrive after that delay.
                return userEventDispatcher.onSingleTap(PageImageView.this, e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                userEventDispatcher.onLongPress(PageImageView.this, e);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return userEventDispatcher.onFling(PageImageView.this, e1, e2, velocityX, velocityY);
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (!pinchZoomEnabled) {
                    // Returning false leaves the zoom untouched and lets the detector keep
                    // accumulating the span.
                    return false;
                }
                currentZoom *= detector.getScaleFactor();
                // Scaling about the focus point keeps the spot between the fingers fixed on
                // screen.
                zoomMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
                        detector.getFocusX(), detector.getFocusY());
                invalidate();
                return userEventDispatcher.onScale(PageImageView.this, detector.getScaleFactor());
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (pinchZoomEnabled) {
                    // Reports the total zoom since the last reset, not the last step's factor.
                    userEventDispatcher.onScaleEnd(PageImageView.this, currentZoom);
                }
            }
        });
    }


    /**
     * The overlay has the size of the page bitmap; null removes it.
     */
    public void setOverlayImage(Bitmap overlay) {
        this.overlayImage = overlay;
        postInvalidate();
    }

    @Override
    public void setUserEventListener(UserEventDispatcher.UserEventListener listener) {
        userEventDispatcher.setUserEventListener(listener);
    }

    public void setPinchZoomEnabled(boolean enabled) {
        this.pinchZoomEnabled = enabled;
    }

    public float getCurrentZoom() {
        return currentZoom;
    }

    public void resetZoom() {
        currentZoom = 1.0f;
        zoomMatrix.reset();
        invalidate();
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
        touchListener = l;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = scaleDetector.onTouchEvent(event);
        // The |= operator evaluates its right side even when handled is already true, so the
        // gesture detector and the listener see every event.
        handled |= gestureDetector.onTouchEvent(event);
        if (touchListener != null) {
            handled |= touchListener.onTouch(this, event);
        }
        return handled || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Saving here and restoring to this count keeps both matrices from affecting drawing after
        // this view.
        int saved = canvas.save();
        canvas.concat(zoomMatrix);
        super.onDraw(canvas);
        // Without a drawable there is no image matrix to match, so the overlay is drawn only over
        // a page.
        if (overlayImage != null && getDrawable() != null) {
            // The overlay covers the page bitmap exactly, so it takes the same image matrix.
            canvas.concat(getImageMatrix());
            canvas.drawBitmap(overlayImage, 0, 0, null);
        }
        canvas.restoreToCount(saved);
    }
}
