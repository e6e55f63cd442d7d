/*
 * LinearLayoutCompat that combines three helpers: a status bar background, an emulated foreground
 * for the whole layout active below API 23, and a second foreground helper that is always active
 * and paints one shared drawable over each child whose layout params set drawForeground. Every
 * drawable hook (state change, verification, jump to current state, drawing, touch) goes to both
 * foreground helpers, and the layout-params overrides make sure each child carries
 * StatusBarLayoutParams so that draw can cast them.
 */
package de.lorbevex.ekz.onleihe.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import de.lorbevex.ekz.onleihe.R;

public class StatusBarBackgroundLinearLayout extends LinearLayoutCompat implements
																													CompatForegroundHost,
																													StatusBarBackgroundHost {

	private final StatusBarBackgroundHelper<StatusBarBackgroundLinearLayout>									statusBarHelper;

	private final CompatForegroundHelper<StatusBarBackgroundLinearLayout>											compatForegroundHelper;

	// Draws the foreground over children whose layout params request it
	private final CompatForegroundHelper<StatusBarBackgroundLinearLayout>											childForegroundHelper;

	/**
	 * Adds the drawForeground flag, read from the drawChildForeground attribute when inflated from
	 * XML and false otherwise; as an inner class it needs an instance of the layout to be built.
	 */
	public class StatusBarLayoutParams extends LinearLayoutCompat.LayoutParams {

		public boolean	drawForeground	= false;

		public StatusBarLayoutParams(int width, int height) {
			super(width, height);
		}

		public StatusBarLayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
			final TypedArray ta = context.obtainStyledAttributes(attrs,
					R.styleable.StatusBarBackgroundLinearLayout);
			try {
				drawForeground = ta.getBoolean(R.styleable.StatusBarBackgroundLinearLayout_drawChildForeground, false);
			}
			finally {
				ta.recycle();
			}
		}

		public StatusBarLayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}

	public StatusBarBackgroundLinearLayout(Context context) {
		this(context, null);
	}

	public StatusBarBackgroundLinearLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public StatusBarBackgroundLinearLayout(Context context,
																				 AttributeSet attrs,
																				 int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		statusBarHelper = new StatusBarBackgroundHelper<StatusBarBackgroundLinearLayout>(this, attrs);
		compatForegroundHelper = new CompatForegroundHelper<StatusBarBackgroundLinearLayout>(this, attrs);
		// Integer.MAX_VALUE as minimum API keeps this helper active on every device, and it reads
		// its drawable from this layout's own compatForeground attribute.
		childForegroundHelper = new CompatForegroundHelper<StatusBarBackgroundLinearLayout>(this, attrs,
				R.styleable.StatusBarBackgroundLinearLayout, R.styleable.StatusBarBackgroundLinearLayout_compatForeground, Integer.MAX_VALUE);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		compatForegroundHelper.drawableStateChanged();
		// The child helper takes its drawable state from this layout, not from the individual
		// children.
		childForegroundHelper.drawableStateChanged();
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		// Returning true for either foreground lets their invalidation requests through.
		return super.verifyDrawable(who) || compatForegroundHelper.verifyDrawable(who) || childForegroundHelper.verifyDrawable(who);
	}

	@Override
	public void jumpDrawablesToCurrentState() {
		super.jumpDrawablesToCurrentState();
		compatForegroundHelper.jumpDrawablesToCurrentState();
		childForegroundHelper.jumpDrawablesToCurrentState();
	}

	@Override
	public void draw(final Canvas canvas) {
		// super.draw paints the background and children first, so both foregrounds land on top;
		// the child drawable is re-bounded to each flagged child's frame in turn before it is
		// drawn.
		super.draw(canvas);
		compatForegroundHelper.draw(canvas);
		final int cn = getChildCount();
		for (int i = 0; i < cn; i++) {
			View child = getChildAt(i);
			StatusBarLayoutParams lp = (StatusBarLayoutParams) child.getLayoutParams();
			if (lp.drawForeground) {
				childForegroundHelper.drawInBounds(canvas, child.getLeft(), child.getTop(), child.getRight(),
						child.getBottom());
			}
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Because || short-circuits, the helpers see the event only when super.onTouchEvent
		// returns false, and they always return false themselves, so the result is whatever super
		// returned.
		return super.onTouchEvent(event) || compatForegroundHelper.onTouchEvent(event) || childForegroundHelper.onTouchEvent(event);
	}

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

	public void setCompatForeground(Drawable foreground) {
		compatForegroundHelper.setForeground(foreground);
	}

	public Drawable getCompatForeground() {
		return compatForegroundHelper.getForeground();
	}

	/**
	 * Params already of this type are reused as they are; anything else is copied into new
	 * StatusBarLayoutParams with drawForeground false.
	 */
	protected StatusBarLayoutParams wrapLayoutParams(ViewGroup.LayoutParams p) {
		if (p instanceof StatusBarLayoutParams) {
			return (StatusBarLayoutParams) p;
		}
		return new StatusBarLayoutParams(p);
	}

	public StatusBarLayoutParams createLayoutParams(final AttributeSet attrs) {
		return new StatusBarLayoutParams(getContext(), attrs);
	}

	protected StatusBarLayoutParams createDefaultLayoutParams() {
		// -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
		return new StatusBarLayoutParams(-1, -2);
	}

	@Override
	protected LayoutParams generateLayoutParams(final ViewGroup.LayoutParams lp) {
		return wrapLayoutParams(lp);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return createDefaultLayoutParams();
	}

	@Override
	public LayoutParams generateLayoutParams(final AttributeSet attrs) {
		return createLayoutParams(attrs);
	}

	@Override
	protected boolean checkLayoutParams(final ViewGroup.LayoutParams p) {
		// Rejecting params of any other type makes ViewGroup convert them through
		// generateLayoutParams, which keeps the cast in draw valid.
		return super.checkLayoutParams(p) && (p instanceof StatusBarLayoutParams);
	}
}
