/*
 * Emulates a view foreground drawable for views that implement CompatForegroundHost, but only
 * while the running API level is below a chosen minimum. The nested helper reads the drawable from
 * styled attributes when it is built, and the host view must forward drawableStateChanged,
 * verifyDrawable, jumpDrawablesToCurrentState, draw and onTouchEvent to it. At or above the
 * minimum, construction stores no view and reads no drawable, so the forwarded calls do nothing
 * and verifyDrawable returns false.
 */
package de.lorbevex.ekz.onleihe.view;

import android.annotation.TargetApi;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import de.lorbevex.ekz.onleihe.R;

interface CompatForegroundHost {

	// Emulates a view foreground on devices below the given API level
	static class CompatForegroundHelper<T extends View & CompatForegroundHost> implements CompatForegroundHost {
		CompatForegroundHelper(T view, AttributeSet attrs) {
			// Defaults to the CompatForegroundView attribute set and API 23 as minimum, so on API
			// 23 and later this helper stays inactive.
			this(view, attrs, R.styleable.CompatForegroundView, R.styleable.CompatForegroundView_compatForeground, Build.VERSION_CODES.M);
		}

		CompatForegroundHelper(T view,
													 AttributeSet attrs,
													 int[] attr,
													 int foregroundIndex,
													 int minApi) {
			minApiLevel = minApi;
			if (Build.VERSION.SDK_INT < minApiLevel) {
				mView = view;
				// Recycling in finally returns the TypedArray even if reading the drawable throws.
				final TypedArray ta = view.getContext().obtainStyledAttributes(attrs, attr);
				try {
					foreground = ta.getDrawable(foregroundIndex);
				}
				finally {
					ta.recycle();
				}
			}
			else {
				mView = null;
			}
		}

		private final int	minApiLevel;

		private final T		mView;

		private Drawable	foreground;

		void setForeground(Drawable d) {
			if (Build.VERSION.SDK_INT < minApiLevel) {
				// Swapping detaches the old drawable's callback and its scheduled frames so it can
				// no longer invalidate this view; the new one gets the view as callback and its
				// current drawable state. Passing the same drawable again changes nothing.
				if (foreground != d) {
					if (foreground != null) {
						foreground.setCallback(null);
						mView.unscheduleDrawable(foreground);
					}
					foreground = d;
					if (d != null) {
						mView.setWillNotDraw(false);
						d.setCallback(mView);
						if (d.isStateful()) {
							d.setState(mView.getDrawableState());
						}
					}
					else {
						mView.setWillNotDraw(true);
					}
					mView.requestLayout();
					mView.invalidate();
				}
			}
		}

		Drawable getForeground() {
			return foreground;
		}

		void drawableStateChanged() {
			if (Build.VERSION.SDK_INT < minApiLevel) {
				if ((foreground != null) && (foreground.isStateful())) {
					foreground.setState(mView.getDrawableState());
				}
			}
		}

		boolean verifyDrawable(final Drawable dr) {
			// The host ORs this into its own verifyDrawable so that invalidations coming from the
			// foreground drawable are accepted.
			return (Build.VERSION.SDK_INT < minApiLevel) && (dr == foreground);
		}

		void jumpDrawablesToCurrentState() {
			if (Build.VERSION.SDK_INT < minApiLevel) {
				if (foreground != null) {
					foreground.jumpToCurrentState();
				}
			}
		}

		void draw(final Canvas canvas) {
			if (Build.VERSION.SDK_INT < minApiLevel) {
				// The canvas passed to draw uses the view's own coordinates, so bounds start at
				// 0,0; a view laid out from left 10 to right 110 gets a right bound of 100.
				final int relativeForegroundRight = mView.getRight() - mView.getLeft();
				final int relativeForegroundBottom = mView.getBottom() - mView.getTop();
				drawInBounds(canvas, 0, 0, relativeForegroundRight, relativeForegroundBottom);
			}
		}

		void drawInBounds(final Canvas canvas,
											final int l,
											final int t,
											final int r,
											final int b) {
			// There is no API check here; when the helper is inactive the foreground was never
			// read and setForeground is skipped, so it stays null and nothing is drawn.
			if (foreground != null) {
				foreground.setBounds(l, t, r, b);
				foreground.draw(canvas);
			}
		}

		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		boolean onTouchEvent(final MotionEvent event) {
			// setHotspot exists from API 21, so hotspot updates also need that level; on
			// ACTION_DOWN the touch point becomes the drawable's hotspot. Returning false leaves
			// the event unconsumed.
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (Build.VERSION.SDK_INT < minApiLevel)) {
				if ((event.getActionMasked() == MotionEvent.ACTION_DOWN) && (foreground != null)) {
					foreground.setHotspot(event.getX(), event.getY());
				}
			}
			return false;
		}
	}
}
