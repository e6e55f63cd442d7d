/*
 * ViewPager whose swiping can be switched off: with pagingEnabled false both touch hooks return
 * false without calling the superclass, so the pager neither intercepts nor handles touches and
 * child views still receive them. Paging starts enabled.
 */
package de.lorbevex.ekz.onleihe.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class OnleiheViewPager extends ViewPager {

	public OnleiheViewPager(Context context) {
		super(context);
	}

	public OnleiheViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private boolean				pagingEnabled	= true;

	public void setPagingEnabled(final boolean pagingEnabled) {
		this.pagingEnabled = pagingEnabled;
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent ev) {
		return pagingEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent ev) {
		return pagingEnabled && super.onTouchEvent(ev);
	}

}
