/*
 * Turns gestures from the content view into reader actions on an RMSDKPageLayout.
 * attachContentView should be called first: it lays out tap zones along the left and right edges
 * and registers this object as the view's listener. Taps in an edge zone turn the page, with the
 * direction swapped when navigatePrevious returns true. Other taps are deferred to the view's
 * thread, where an annotation under the finger opens its action menu and anything else becomes a
 * plain click. Horizontal swipes turn pages, vertical swipes are ignored, and the remaining
 * gestures pass straight to the layout.
 */
package de.lorbevex.ekz.onleihe.reader.reader;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;

import de.lorbevex.ekz.onleihe.reader.ReaderMainActivity;
import de.lorbevex.ekz.onleihe.reader.reader.ui.RMSDKPageLayout;
import de.lorbevex.ekz.onleihe.reader.reader.ui.SelectionActionModeCallback;
import de.lorbevex.ekz.onleihe.reader.reader.ui.UserEventDispatcher.UserEventListener;
import de.lorbevex.ekz.onleihe.reader.reader.ui.UserEventSource;
import de.lorbevex.ekz.onleihe.reader.utils.Point2D;

import java.util.List;

public class ReaderTouchListener implements UserEventListener
{
    RMSDKPageLayout pageLayout;

    View contentView;

    /**
     * Percentage of the view width covered by each edge zone.
     */
    final int edgeWidth = 10; // 10%

    /**
     * Both zones are empty until layoutZones runs, so no tap counts as an edge tap before
     * attachContentView.
     */
    Rect leftZone = new Rect(0, 0, -1, -1);

    Rect rightZone = new Rect(0, 0, -1, -1);

    Context context;

    public ReaderTouchListener(Context context, RMSDKPageLayout pageLayout)
    {
        this.pageLayout = pageLayout;
        this.context = context;
    }

    private void layoutZones(Rect rect)
    {
        // Zones are measured from x 0 using rect.right as the width; a right edge of 1080 gives a
        // left zone of 0 to 108 and a right zone of 972 to 1080.
        leftZone.right = rect.right * edgeWidth / 100;
        leftZone.bottom = rect.bottom;

        rightZone.right = rect.right;
        rightZone.left = rightZone.right - rightZone.right * edgeWidth / 100;
        rightZone.bottom = rect.bottom;
    }

    private BookmarkItem findBookmarkAt(View view, MotionEvent event)
    {
        ReaderBase r = ReaderMainActivity.getCurrentReader();
        if (r == null)
        {
            return null;
        }
        BookmarkItem res = null;
        int lo[] = new int[2];
        view.getLocationOnScreen(lo);
        // Subtracting the view's screen offset from the raw screen coordinates gives the tap
        // position within the view, which is what gets passed to getAnnotationsAt.
        float tapX = event.getRawX() - lo[0];
        float tapY = event.getRawY() - lo[1];
        List<BookmarkItem> annotations = r.getBookmarkAdapter()
                .getAnnotationsAt(tapX, tapY);
        if (annotations != null && annotations.size() != 0)
        {
            // When several annotations overlap the tap, the first one in the returned list is
            // used.
            res = annotations.get(0);
        }
        return res;
    }

    private boolean handleTap(final View view, final MotionEvent event)
    {
        if (pageLayout != null)
        {
            // Any selection is cleared before the tap is handled.
            pageLayout.clearSelection(false);
            if (leftZone.contains((int) event.getX(), (int) event.getY()))
            {
                // When navigatePrevious is true the edges are reversed, so the left zone moves
                // forward and the right zone moves backward.
                if (pageLayout.navigatePrevious())
                {
                    pageLayout.onTapForward(view, event);
                }
                else
                {
                    pageLayout.onTapBackward(view, event);
                }
                return true;
            }
            else if (rightZone.contains((int) event.getX(), (int) event.getY()))
            {
                if (pageLayout.navigatePrevious())
                {
                    pageLayout.onTapBackward(view, event);
                }
                else
                {
                    pageLayout.onTapForward(view, event);
                }
                return true;
            }
            else
            {
                // handled later on the view's thread
                view.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Exceptions are caught and printed so a failure in the lookup or the
                        // action does not escape the posted runnable.
                        try
                        {
                            BookmarkItem bookmarkItem = findBookmarkAt(view,
                                    event);
                            if (bookmarkItem != null)
                            {
                                pageLayout.showActionMenu(bookmarkItem);
                            }
                            else
                            {
                                pageLayout.onTouchClick(view, event);
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
        // Center taps and taps with no layout return false, even though a center tap is still
        // processed later by the posted runnable.
        return false;
    }

    @Override
    public boolean onSwipeUp(View view)
    {
        return false;
    }

    @Override
    public boolean onSwipeDown(View view)
    {
        return false;
    }

    @Override
    public boolean onSwipeRight(View view)
    {
        // Swipes pass a null event, so the layout's page-turn handlers must accept a missing
        // event.
        pageLayout.onTapBackward(view, null);
        return true;
    }

    @Override
    public boolean onSwipeLeft(View view)
    {
        pageLayout.onTapForward(view, null);
        return true;
    }

    @Override
    public boolean onTapConfirmed(View view, MotionEvent event)
    {
        return handleTap(view, event);
    }

    @Override
    public boolean onLongPress(View view, MotionEvent event)
    {
        return pageLayout.onLongPress(view, event);
    }

    @Override
    public boolean onScroll(View view, Point2D start, Point2D end)
    {
        return pageLayout.onSelectionChanged(view, start, end);
    }

    @Override
    public boolean onScale(View view, float scaleFactor)
    {
        return pageLayout.onPinchStart(scaleFactor);
    }

    @Override
    public boolean onScaleEnd(View view, float scaleFactor)
    {
        return pageLayout.onPinchEnd(scaleFactor);
    }

    @Override
    public ActionMode createActionMode(SelectionActionModeCallback callback,
            boolean blockActionForegroundLifecycle)
    {
        return pageLayout.startSelectionMode(callback,
                blockActionForegroundLifecycle);
    }

    @Override
    public void onScrolled(View view, double dx, double dy)
    {
        pageLayout.onLongPressDragged(view, dx, dy);
    }

    public void attachContentView(View view, Rect rect)
    {
        layoutZones(rect);

        // A view that does not implement UserEventSource is only logged; the zones and contentView
        // are still set, but no events will arrive.
        if (view instanceof UserEventSource)
        {
            UserEventSource source = (UserEventSource) view;
            source.setUserEventListener(this);
        }
        else
        {
            Log.e("de.lorbevex.ekz.onleihe",
                    "Content view does not implement IRMSDKContentView!");
        }
        contentView = view;
    }

    public void close()
    {
        // Dropping the references makes later gesture callbacks fail on the null layout, so close
        // should come only after the view stops delivering events.
        pageLayout = null;
        context = null;
        contentView = null;
    }

}
