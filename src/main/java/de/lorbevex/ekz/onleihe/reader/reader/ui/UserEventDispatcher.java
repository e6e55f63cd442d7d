package de.lorbevex.ekz.onleihe.reader.reader.ui;

import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;

import de.lorbevex.ekz.onleihe.reader.utils.Point2D;

/**
 * Routes gestures to a single listener. With no listener set, every method does nothing and
 * returns false or null.
 */
public class UserEventDispatcher {

    /**
     * The registered user event listener. See {@link UserEventListener}
     */
    private UserEventListener listener;

    /**
     * Set the user event listener to handle UI gesture events.
     *
     * @param l the listener
     */
    public void setUserEventListener(UserEventListener l) {
        // Only one listener is kept: a new one replaces the old, and null turns dispatching off.
        listener = l;
    }

    /**
     * This method will be invoked when a fling gesture is detected.
     *
     * @param source    The {@link UserEventSource} source sending the gesture event.
     * @param event1    The first down {@link MotionEvent} that started the fling.
     * @param event2    The move {@link MotionEvent} that triggered the current onFling.
     * @param velocityX The velocity of this fling measured in pixels per second along the x axis.
     * @param velocityY The velocity of this fling measured in pixels per second along the y axis.
     * @return true if the gesture was handled by the view, false otherwise
     */
    public boolean onFling(View source, MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {

        boolean valid = false;
        if (listener == null) {
            return valid;
        }
        try {
            // Distances are measured from the initial down event to the current event.
            float diffY = event2.getY() - event1.getY();
            float diffX = event2.getX() - event1.getX();
            // The dominant axis picks the direction, and ties count as vertical. For example, dx =
            // 150 and dy = -40 is horizontal, so it becomes a right swipe if velocityX is also
            // above 100.
            if (Math.abs(diffX) > Math.abs(diffY)) {
                // Both the distance in pixels and the velocity in pixels per second must exceed
                // 100. Smaller flings fire no swipe.
                if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
                    if (diffX > 0) {
                        listener.onSwipeRight(source);
                    } else {
                        listener.onSwipeLeft(source);
                    }
                }
            } else {
                if (Math.abs(diffY) > 100 && Math.abs(velocityY) > 100) {
                    if (diffY > 0) {
                        listener.onSwipeDown(source);
                    } else {
                        listener.onSwipeUp(source);
                    }
                }
            }
            // True whenever a listener exists and nothing threw, even when no swipe fired. The
            // swipe callbacks' return values are ignored.
            valid = true;
        } catch (Exception e) {
            // Exceptions from the listener are logged and reported as not handled.
            e.printStackTrace();
        }
        return valid;
    }

    /**
     * This method will be invoked when a single tap event is sent by the source view.
     *
     * @param source the user interface source that send the event
     * @param evt    The up motion event that completed the first tap
     * @return true if the event was handled
     */
    public boolean onSingleTap(View source, MotionEvent evt) {
        if (listener != null) {
            return listener.onTapConfirmed(source, evt);
        }

        return false;
    }

    /**
     * This method will be invoked when a long press event is sent by the source view.
     *
     * @param source the user interface source that send the event
     * @param event  the motion event of the long press
     * @return true if the event was handled
     */
    public boolean onLongPress(View source, MotionEvent event) {
        if (listener != null) {
            return listener.onLongPress(source, event);
        }

        return false;
    }

    /**
     * This method will be invoked when a scaling event is sent by the source view.
     *
     * @param source the user interface source that send the event
     * @param scaleFactor the scale factor
     * @return true if the event was handled
     */
    public boolean onScale(View source, float scaleFactor) {
        if (listener != null) {
            return listener.onScale(source, scaleFactor);
        }

        return false;
    }

    /**
     * This method will be invoked when a scaling end event is sent by the source view.
     *
     * @param source the user interface source that send the event
     * @param level the scaling level
     * @return true if the event was handled
     */
    public boolean onScaleEnd(View source, float level) {
        if (listener != null) {
            return listener.onScaleEnd(source, level);
        }

        return false;
    }

    /**
     * Create an action mode based on passed-in callback.
     *
     * @param cb          the callback that defines the behavior of the action mode
     * @return the created ActionMode, or null if no listener is set.
     */
    public ActionMode createActionMode(SelectionActionModeCallback cb, boolean finishTouch) {
        // finishTouch carries the force flag from ReaderWebView through unchanged.
        if (listener != null) {
            return listener.createActionMode(cb, finishTouch);
        } else {
            return null;
        }
    }

    public void onScrolled(View source, double x, double y) {
        if (listener != null) {
            listener.onScrolled(source, x, y);
        }
    }

    /**
     * UserEventListener
     */
    public static interface UserEventListener {

        /**
         * Called when user swipes from right to left.
         */
        boolean onSwipeLeft(View source);

        /**
         * Called when user swipes from left to right.
         */
        boolean onSwipeRight(View source);

        /**
         * Called when user swipes from bottom to top.
         */
        boolean onSwipeUp(View source);

        /**
         * Called when user swipes from top to bottom.
         */
        boolean onSwipeDown(View source);


        /**
         * Called when tap is confirmed.
         */
        boolean onTapConfirmed(View source, MotionEvent e);

        /**
         * Called while scaling.
         */
        boolean onScale(View source, float scaleFactor);

        /**
         * Called when scaling ends.
         */
        boolean onScaleEnd(View source, float accumulatedScale);

        /**
         * Called on long press event.
         */
        boolean onLongPress(View source, MotionEvent motionEvent);

        boolean onScroll(View source, Point2D startCoordinate, Point2D endCoordinate);

        public ActionMode createActionMode(SelectionActionModeCallback cb, boolean finishTouch);

        void onScrolled(View source, double x, double y);
    }
}
