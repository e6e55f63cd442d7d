/*
 * Paints a drawable over the top strip of a view, with the strip's height equal to the top system
 * window inset. The helper reads its drawable or color and an insets-consumption flag from
 * attributes, then installs a window insets listener that records the insets and triggers a
 * redraw. The host's onDraw forwards to the helper, which draws only once insets have arrived, and
 * attach and detach forwarding set and clear the drawable's callback.
 */
package de.lorbevex.ekz.onleihe.view;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.WindowInsetsCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import de.lorbevex.ekz.onleihe.R;

interface StatusBarBackgroundHost {

	// Draws a background behind the status bar area using the top system window inset
	static class StatusBarBackgroundHelper<T extends View & StatusBarBackgroundHost> implements StatusBarBackgroundHost {

		public StatusBarBackgroundHelper(T view, AttributeSet attrs) {
			mView = view;
			final TypedArray a = mView.getContext().obtainStyledAttributes(attrs,
					R.styleable.StatusBarBackgroundView);
			try {
				consumeInsets = a.getBoolean(R.styleable.StatusBarBackgroundView_consumeSystemInsets, true);
				Drawable statusBarBackground = a.getDrawable(R.styleable.StatusBarBackgroundView_statusBarBackgroundDrawable);
				// An explicit drawable wins; the color attribute is only read when no drawable is
				// given, and is then wrapped in a ColorDrawable.
				if ((statusBarBackground == null) && a.hasValue(R.styleable.StatusBarBackgroundView_statusBarBackgroundColor)) {
					final int color = a.getColor(R.styleable.StatusBarBackgroundView_statusBarBackgroundColor, 0x0000);
					statusBarBackground = new ColorDrawable(color);
				}
				if (statusBarBackground != null) {
					this.statusBarBackground = statusBarBackground;
				}
			}
			finally {
				a.recycle();
			}

			// The listener replaces the view's default inset handling, so applyWindowInsets calls
			// ViewCompat.onApplyWindowInsets itself to keep it.
			ViewCompat.setOnApplyWindowInsetsListener(mView, (v, insets) -> applyWindowInsets(mView, v, insets));
		}

		private boolean	consumeInsets;

		private T				mView;

		/**
		 * Static, so one rectangle is shared by every helper instance and only holds bounds for
		 * the length of a single onDraw.
		 */
		private static Rect			tempRect	= new Rect();

		private WindowInsetsCompat applyWindowInsets(final View v, final View view, final WindowInsetsCompat insets) {
			if (systemInsets == null) {
				systemInsets = new Rect();
			}
			systemInsets.set(insets.getSystemWindowInsetLeft(),
											 insets.getSystemWindowInsetTop(),
											 insets.getSystemWindowInsetRight(),
											 insets.getSystemWindowInsetBottom());
			// Drawing is enabled only while a background exists, since a view marked willNotDraw
			// skips onDraw.
			v.setWillNotDraw(statusBarBackground == null);
			ViewCompat.postInvalidateOnAnimation(v);
			WindowInsetsCompat result = ViewCompat.onApplyWindowInsets(v, insets);
			// With consumeSystemInsets false the original insets are returned, leaving them
			// unconsumed for further dispatch whatever the default handling returned.
			if (!consumeInsets) {
				return insets;
			}
			return result;
		}

		void onDraw(final Canvas canvas) {
			if ((systemInsets != null) && (statusBarBackground != null)) {
				final int width = mView.getWidth();
				final int saveCount = canvas.save();
				// Translating by the scroll offset keeps the strip at the visible top while
				// content scrolls; with a top inset of 72 and a width of 1080 the drawable is
				// bounded to 0,0,1080,72.
				canvas.translate(mView.getScrollX(), mView.getScrollY());
				tempRect.set(0, 0, width, systemInsets.top);
				statusBarBackground.setBounds(tempRect);
				statusBarBackground.draw(canvas);
				canvas.restoreToCount(saveCount);
			}
		}

		private void invalidateStatusBar() {
			// Before insets are known the strip height is unknown, so the whole view is
			// invalidated.
			if (systemInsets != null) {
				mView.invalidate(mView.getScrollX(), mView.getScrollY(),
						mView.getScrollX() + mView.getWidth(), mView.getScrollY() + systemInsets.top);
			}
			else {
				mView.invalidate();
			}
		}

		private Drawable	statusBarBackground;

		private Rect			systemInsets;

		public Drawable getStatusBarBackground() {
			return statusBarBackground;
		}

		public void setStatusBarBackground(final Drawable statusBarBackground) {
			this.statusBarBackground = statusBarBackground;
			// A null background leaves the willNotDraw flag as it was.
			if (statusBarBackground != null) {
				mView.setWillNotDraw(false);
			}
			invalidateStatusBar();
		}

		public void setStatusBarBackgroundColor(final int color) {
			setStatusBarBackground(new ColorDrawable(color));
		}

		public void onDetachedFromWindow() {
			if (statusBarBackground != null) {
				statusBarBackground.setCallback(null);
			}
		}

		public void onAttachedToWindow() {
			if (statusBarBackground != null) {
				statusBarBackground.setCallback(mView);
			}
		}
	}
}
