/*
 * An ImageView drawn as a text-selection handle, one for the start of a selection and one for its
 * end. updatePosition turns the anchor and end points into RelativeLayout margins and records the
 * view and touch locations. translate shifts the recorded locations without touching the layout.
 * getSuperHitRect enlarges the view's hit rectangle, and hitTest uses it for touch checks.
 */
package de.lorbevex.ekz.onleihe.reader.selection;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.lorbevex.ekz.onleihe.reader.ResourceIds;
import de.lorbevex.ekz.onleihe.reader.utils.Point2D;

public class SelectionHandle extends ImageView {

    private Drawable handleDrawable;
    private boolean isStart;

    private float hitScale = 1.5F; // This will cause the touchable hit rect to be 1.5 times as large as the displayed
    // picture.
    private Point2D anchorPoint = new Point2D(0, 0);
    private Point2D endPoint = new Point2D(0, 0);
    private Point2D viewLocation = new Point2D(0, 0);
    private Point2D touchLocation = new Point2D(0, 0);

    public SelectionHandle(Context pContext, boolean pIsStart) {
        super(pContext);
        setFocusable(true);
        isStart = pIsStart;

        handleDrawable = pContext.getResources().getDrawable(ResourceIds.DrawableRes.text_selection_handle);
        setImageDrawable(handleDrawable);
    }

    /**
     * Start handle: centred on anchor x and placed just above anchor y, so with a 40x60 drawable
     * and anchor (100, 300) the margins are left 80, top 240. End handle: same left, but its top
     * sits at endPoint.y.
     */
    public void updatePosition(Point2D anchorPos, Point2D endPos, Point2D touchPos) {
        anchorPoint = anchorPos;
        endPoint = endPos;

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
        // Falls back to new wrap-content params when the view has none yet.
        if (lp == null) lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (isStart) {
            lp.setMargins(((int) anchorPoint.x) - handleDrawable.getIntrinsicWidth() / 2, (int) (anchorPoint.y - ((double) handleDrawable
                    .getIntrinsicHeight())), 0, 0);
        } else {
            lp.setMargins(((int) anchorPoint.x) - handleDrawable.getIntrinsicWidth() / 2, (int) endPoint.y, 0, 0);
        }

        viewLocation.set(anchorPoint);
        touchLocation.set(touchPos);
        this.setLayoutParams(lp);
    }

    /**
     * Grows the hit rectangle evenly on each side; a 40x60 rect gets horPadding (60-40)/2=10 and
     * vertPadding (90-60)/2=15, giving 60x90 around the same centre.
     */
    public Rect getSuperHitRect() {
        Rect hitRect = new Rect();
        this.getHitRect(hitRect);

        int vertPadding = (int) ((hitRect.height() * hitScale - hitRect.height()) / 2);
        int horPadding = (int) ((hitRect.width() * hitScale - hitRect.width()) / 2);

        hitRect.set(hitRect.left - horPadding, hitRect.top - vertPadding, hitRect.right + horPadding, hitRect.bottom + vertPadding);

        return hitRect;
    }

    public boolean hitTest(Point2D testPoint) {
        Rect hitRect = getSuperHitRect();
        // A hidden handle keeps its last bounds; it takes no touch there.
        return getVisibility() == VISIBLE && hitRect.contains((int) testPoint.x, (int) testPoint.y);
    }

    public void setIsStart(boolean pIsStart) {
        isStart = pIsStart;
    }

    /**
     * Moves only the stored view and touch points; the margins change only on the next
     * updatePosition.
     */
    public void translate(double dx, double dy) {
        viewLocation.x += dx;
        viewLocation.y += dy;
        touchLocation.x += dx;
        touchLocation.y += dy;
    }


    public Point2D getTouchLocation() {
        return touchLocation;
    }

    public Point2D getViewLocation() {
        return viewLocation;
    }

}
