/*
 * FrameLayout that paints a status bar background by delegating to StatusBarBackgroundHelper: the
 * helper is built in the constructor, onDraw lets it paint after the frame's own drawing, and
 * attach and detach hand the drawable's callback to and from this view. The background getters and
 * setters pass straight through.
 */
package de.lorbevex.ekz.onleihe.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class StatusBarBackgroundFrameLayout extends FrameLayout implements StatusBarBackgroundHost {
	public StatusBarBackgroundFrameLayout(Context context) {
		this(context, null);
	}

	public StatusBarBackgroundFrameLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public StatusBarBackgroundFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// The helper is built after super so the view is fully constructed before the helper reads
		// attributes and installs its window insets listener; with the one-argument constructor
		// attrs is null and no XML attributes are read.
		statusBarHelper = new StatusBarBackgroundHelper<StatusBarBackgroundFrameLayout>(this, attrs);
	}

	private final StatusBarBackgroundHelper<StatusBarBackgroundFrameLayout>			statusBarHelper;

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		statusBarHelper.onDraw(canvas);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		statusBarHelper.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		statusBarHelper.onDetachedFromWindow();
	}

	public Drawable getStatusBarBackground() {
		return statusBarHelper.getStatusBarBackground();
	}

	public void setStatusBarBackground(final Drawable statusBarBackground) {
		statusBarHelper.setStatusBarBackground(statusBarBackground);
	}

	public void setStatusBarBackgroundColor(final int color) {
		statusBarHelper.setStatusBarBackgroundColor(color);
	}
}
