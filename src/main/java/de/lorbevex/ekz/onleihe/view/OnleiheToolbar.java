/*
 * Toolbar that takes system window insets like its superclass but drops the bottom part: the
 * fitSystemWindows path clears the bottom padding after fitting, and the API 20 path zeroes the
 * bottom inset of the insets it returns.
 */
package de.lorbevex.ekz.onleihe.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.WindowInsets;

public class OnleiheToolbar extends Toolbar {
	public OnleiheToolbar(Context context) {
		super(context);
	}

	public OnleiheToolbar(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public OnleiheToolbar(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@Override
	protected boolean fitSystemWindows(Rect insets) {
		boolean result = super.fitSystemWindows(insets);
		// Only the bottom padding is reset; the left, top and right padding set by
		// super.fitSystemWindows stay, and the superclass result is passed through unchanged.
		this.setPadding(this.getPaddingLeft(), this.getPaddingTop(), this.getPaddingRight(), 0);
		return result;
	}

	/**
	 * API 20 and later path for the same inset handling. The superclass result is returned with its bottom inset set to 0.
	 */
	@Override
	@TargetApi(20)
	public WindowInsets onApplyWindowInsets(WindowInsets insets) {
		WindowInsets result = super.onApplyWindowInsets(insets);
		result = result.replaceSystemWindowInsets(result.getSystemWindowInsetLeft(), result.getSystemWindowInsetTop(), result.getSystemWindowInsetRight(), 0);
		return result;
	}
}
