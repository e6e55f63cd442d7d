/*
 * Makes taps on a RecyclerView's empty area act as clicks on the RecyclerView itself. A touch
 * listener intercepts gestures that start where no child sits and calls performClick when the
 * finger lifts; touches on a child are left to that child.
 */
package de.lorbevex.ekz.onleihe.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ClickableRecyclerView extends RecyclerView {

    public ClickableRecyclerView(Context context) {
        super(context);
        init();
    }

    public ClickableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClickableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        addOnItemTouchListener(new SimpleOnItemTouchListener() {
            @Override public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

                // get the view under your finger (this is actually a list item, depending on your layout)
                View view = rv.findChildViewUnder(e.getX(), e.getY());

                // check if it's out of the views on the recyclerView
                boolean isOnClick = view == null;

                // Returning true makes later events of this gesture go to onTouchEvent below,
                // which also clicks on ACTION_UP. A touch on a child returns false so the item
                // gets it.
                if (isOnClick) {
                    if (e.getAction() == MotionEvent.ACTION_UP) {
                        performClick();
                    }
                    return true;
                }

                return false;
            }

            @Override public void onTouchEvent(RecyclerView rv, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_UP) {
                    performClick();
                }
            }
        });
    }
}
