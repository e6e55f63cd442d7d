/*
 * A RelativeLayout that stacks a PageImageView with two SelectionHandle children and lets a finger
 * drag whichever handle it lands on. onInterceptTouchEvent claims a gesture only when ACTION_DOWN
 * hits a handle, so other touches reach the image view. onTouchEvent then records the handle and
 * touch point on down and moves the handle by the finger's delta on each move. After each move it
 * reports both handles' touch locations to the listener's onScroll, and on up it releases the
 * handle. Zoom, bitmap, touch-listener and will-not-draw calls are passed on to the image view.
 * The handles are created hidden and are shown by updateSelection.
 */
package de.lorbevex.ekz.onleihe.reader.reader.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.MotionEventCompat;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import de.lorbevex.ekz.onleihe.reader.selection.SelectionHandle;
import de.lorbevex.ekz.onleihe.reader.utils.Point2D;

/**
 * Holds the page image view and the two selection handles;
 * touches on a handle drag that handle.
 **/
public class TouchablePageView extends RelativeLayout implements UserEventSource{

    Context mContext;
    /**
     * This must be set before initialize, which passes it to the PageImageView constructor.
     */
    boolean doublePage = false;
    private TouchState state = TouchState.NONE;
    /**
     * The handle being dragged. It is set on ACTION_DOWN and cleared on up, which lets a drag
     * continue after the finger leaves the handle.
     */
    private SelectionHandle activePage = null;
    private UserEventDispatcher.UserEventListener userEventListener;
	private PageImageView imageView;

    /**
     * The result of the last interception decision. It is set on ACTION_DOWN and kept unchanged
     * through moves.
     */
    boolean touchHandled = false;

    /**
     * startHandle is always the start handle and endHandle the end handle. swapHandles keeps this
     * true.
     */
    SelectionHandle startHandle;
    SelectionHandle endHandle;

    /**
     * The previous pointer position; each move is measured from it.
     */
    Point2D lastTouch = new Point2D(0,0);

    public TouchablePageView(Context context, boolean twoSideMode) {
        super(context);
        doublePage = twoSideMode;

        initialize(context);
    }

    /**
     * @param imageBitmap
     */
    public void setOverlayImage(Bitmap imageBitmap) {
    	this.imageView.setOverlayImage(imageBitmap);
    }

    private enum TouchState {
        NONE, DRAG, ZOOM, FLING, ANIMATE_ZOOM;
    }

    private void initialize(Context ctx) {
        mContext = ctx;
        this.imageView = new PageImageView(ctx,this.doublePage);
        // The image view is added before the handles, so the handles are drawn over the image.
        addView(this.imageView);
        ensurePages();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (MotionEventCompat.getActionMasked(ev)) {
        // The start handle is tested first, so where both handles overlap, the start handle takes
        // the touch.
        case MotionEvent.ACTION_DOWN:
            touchHandled = false;
            SelectionHandle sel = null;
            Point2D start = new Point2D(ev.getX(),ev.getY());
            if ((this.startHandle).hitTest(start)) {
                sel = startHandle;
            } else if ((this.endHandle).hitTest(start)) {
                sel = endHandle;
            }
            touchHandled = (sel != null);
            break;

        case MotionEvent.ACTION_UP:
            touchHandled = false;
            break;
        case MotionEvent.ACTION_MOVE:
            break;
        case MotionEvent.ACTION_CANCEL:
            touchHandled = false;
            break;
        }

        // Returning true takes the rest of the gesture away from the children and sends it to
        // onTouchEvent.
        return touchHandled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean retVal = false;
        SelectionHandle active = null;
        Point2D touched = new Point2D(ev.getX(),ev.getY());
        if ((this.startHandle).hitTest(touched)) {
        	active = startHandle;
        } else if ((this.endHandle).hitTest(touched)) {
        	active = endHandle;
        }

        // A touch that misses both handles while no drag is under way is left unhandled.
        if (active == null && this.activePage == null) {
            return retVal;
        }
        
        Point2D position = new Point2D(ev.getX(),ev.getY());
        if (state == TouchState.NONE || state == TouchState.DRAG) {
            switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
            	// A move that arrives before a down has started a drag is ignored.
            	if(state != TouchState.DRAG){
            		retVal = false;
            		break;
            	}
                // With lastTouch at (100, 200) and the finger now at (110, 195), the handle is
                // translated by (10, -5).
                Point2D delta = new Point2D(position.x-this.lastTouch.x,position.y-this.lastTouch.y);

          		this.activePage.translate(delta.x,delta.y);
            	if (userEventListener != null)
            		this.userEventListener.onScroll(this, this.startHandle.getTouchLocation(), this.endHandle.getTouchLocation());
                    // lastTouch is updated after each move so the next delta is measured from this
                    // point.
                    this.lastTouch.x = position.x;
                    this.lastTouch.y = position.y;
                retVal = true;
                break;
            case MotionEvent.ACTION_DOWN:
            	this.lastTouch.x = (position.x);
            	this.lastTouch.y = (position.y);
            	
                this.activePage = active;
                setState(TouchState.DRAG);
                retVal = true;
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                // Release ends the drag, so the next touch must hit a handle again.
                this.activePage = null;
                setState(TouchState.NONE);
                break;

            }
        }
        return retVal;
    }

    public void setImageBitmap(Bitmap image) {
        this.imageView.setImageBitmap(image);
    }

    @Override
    public void setUserEventListener(UserEventDispatcher.UserEventListener listener) {
        this.userEventListener = listener;
        this.imageView.setUserEventListener(listener);
    }

    public void setPinchZoomEnabled(boolean disabled){
    	this.imageView.setPinchZoomEnabled(disabled);
    }
    
    public float getCurrentZoom(){
    	return this.imageView.getCurrentZoom();
    }
    
    public void resetZoom(){
    	this.imageView.resetZoom();
    }
    
    @Override
    public void setOnTouchListener(OnTouchListener l) {
    	// Touch listeners are attached to the image view rather than to this layout.
    	this.imageView.setOnTouchListener(l);
    }

    private void ensurePages() {
        // The handles are created only once, and they always start hidden.
        if (startHandle == null) {
            startHandle = new SelectionHandle(mContext, true);
            endHandle = new SelectionHandle(mContext, false);
            addView(startHandle);
            addView(endHandle);
        }

        hideHandles();
    }

	public void refresh() {
		if(this.imageView!=null){
			this.imageView.invalidate();
		}
	}

    public void showHandles() {
        startHandle.setVisibility(View.VISIBLE);
        endHandle.setVisibility(View.VISIBLE);
    }

    public void updateSelection(Point2D startBox, Point2D endBox, Point2D startCursor, Point2D endCursor, Point2D startTouch, Point2D endTouch) {
    	// Shows both handles, then places the start handle from the box points and the end handle
    	// from the cursor points.
    	this.showHandles();
    	this.startHandle.updatePosition(startBox,endBox,startTouch);
    	this.endHandle.updatePosition(startCursor,endCursor,endTouch);
    }
    
    public void swapHandles(){
    	// Swaps the references, then resets each handle's start flag so that startHandle is still
    	// the start handle afterwards.
    	SelectionHandle temp = startHandle;
    	startHandle = endHandle;
    	endHandle = temp;
    	this.startHandle.setIsStart(true);
        this.endHandle.setIsStart(false);
    }
    
    public void hideHandles() {
        startHandle.setVisibility(View.GONE);
        endHandle.setVisibility(View.GONE);
    }
    
	/* (non-Javadoc)
	 * @see android.view.View#setWillNotDraw(boolean)
	 */
	@Override
	public void setWillNotDraw(boolean willNotDraw) {
		super.setWillNotDraw(willNotDraw);
		// The null check covers calls that arrive before initialize assigns the image view.
		if(this.imageView!=null)
			this.imageView.setWillNotDraw(willNotDraw);
		
	}

	/**
	 * @param newState
	 */
	private void setState(TouchState newState) {
		TouchablePageView.this.state = newState;
	}
	
	/* (non-Javadoc)
	 * @see android.view.View#startActionMode(android.view.ActionMode.Callback)
	 */
	@Override
	public ActionMode startActionMode(ActionMode.Callback callback) {
		// The passed callback is not used. Instead, the listener creates the mode from a
		// SelectionActionModeCallback whose listener ignores destruction and handles no item.
		return this.userEventListener.createActionMode(new SelectionActionModeCallback(new SelectionActionModeCallback.ActionModeListener() {
			@Override
			public void onActionModeDestroyed() {
			}
			
			@Override
			public boolean onActionItemSelected(MenuItem item) {
				return false;
			}
		}, null), false);
	}
}
