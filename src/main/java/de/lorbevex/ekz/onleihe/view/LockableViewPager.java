/*
 * A ViewPager that ignores swipes while setLocked(true) is in effect: both touch hooks then return
 * false without calling ViewPager's handling, so no paging occurs and, with nothing intercepted,
 * touches still reach the children.
 */
package de.lorbevex.ekz.onleihe.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class LockableViewPager extends ViewPager {

  private boolean locked;

  public LockableViewPager(Context context) {
    super(context);
  }

  public LockableViewPager(Context context,
                           AttributeSet attrs) {
    super(context,
          attrs);
  }

  public void setLocked(boolean locked) {
    this.locked = locked;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return !locked && super.onTouchEvent(event);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    return !locked && super.onInterceptTouchEvent(event);
  }

}
