/*
 * Stacks at most two children vertically: child 0 is the content, laid out from the top, and child
 * 1 is the header, pinned to the bottom edge. Further children are neither measured nor laid out.
 * The header is measured first and its height counted as used, so the content is measured in the
 * space left over. A foreground drawable from CompatForegroundHelper is drawn over the header's
 * bounds after the children, and StatusBarBackgroundHelper draws in onDraw. The layout-param
 * overrides make every child carry MarginLayoutParams, which the casts in measuring and layout
 * rely on.
 */
package de.lorbevex.ekz.onleihe.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import de.lorbevex.ekz.onleihe.R;

public class BottomBarLayout extends ViewGroup implements CompatForegroundHost, StatusBarBackgroundHost {

    private final StatusBarBackgroundHost.StatusBarBackgroundHelper<BottomBarLayout> statusBarHelper;
    private final CompatForegroundHost.CompatForegroundHelper<BottomBarLayout> foregroundHelper;

    public BottomBarLayout(Context context) {
        this(context, null);
    }

    public BottomBarLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomBarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        statusBarHelper = new StatusBarBackgroundHost.StatusBarBackgroundHelper<>(this, attrs);
        foregroundHelper = new CompatForegroundHost.CompatForegroundHelper<>(this, attrs, R.styleable.BottomBarLayout, R.styleable.BottomBarLayout_compatForeground, Integer.MAX_VALUE);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // The foreground helper gets the same drawable-state notifications as the view itself.
        foregroundHelper.drawableStateChanged();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Also accepts the foreground drawable, so its invalidations redraw this view.
        return super.verifyDrawable(who) || foregroundHelper.verifyDrawable(who);
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();

        foregroundHelper.jumpDrawablesToCurrentState();
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawn after super.draw, so the foreground sits on top of the children, and only over
        // child 1's current bounds.
        super.draw(canvas);
        View header = null;
        if (getChildCount() >= 2) {
            header = getChildAt(1);
        }
        if (header != null) {
            foregroundHelper.drawInBounds(canvas, header.getLeft(), header.getTop(),
                    header.getRight(), header.getBottom());
        }
    }

    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);
        // onDraw runs before the children are drawn, so the status bar background lies beneath
        // them.
        statusBarHelper.onDraw(c);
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

    public void setStatusBarBackground(Drawable bg) {
        statusBarHelper.setStatusBarBackground(bg);
    }

    public void setStatusBarBackgroundColor(int color) {
        statusBarHelper.setStatusBarBackgroundColor(color);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int childCount = getChildCount();

        View header = null;
        View content = null;
        if (childCount >= 1) {
            content = getChildAt(0);
        }
        if (childCount >= 2) {
            header = getChildAt(1);
        }

        int maxWidth = 0;
        int maxHeight = 0;

        final int widthPadding = getPaddingLeft() + getPaddingRight();
        int heightPadding = getPaddingTop() + getPaddingBottom();

        // The header is measured first. Its height plus vertical margins is added both to the
        // total height and to the height already used, which shrinks the space offered to the
        // content. For example, with exact height 600, no padding and a 56 px header, a
        // MATCH_PARENT content is measured at 544.
        if (header != null && header.getVisibility() != GONE) {
            measureChildWithMargins(header, widthMeasureSpec, widthPadding,
                    heightMeasureSpec, heightPadding);
            final MarginLayoutParams lp = (MarginLayoutParams)
                    header.getLayoutParams();
            maxWidth = Math.max(0, header.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
            int headerPadding = header.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            maxHeight += headerPadding;
            heightPadding += headerPadding;
        }

        if (content != null && content.getVisibility() != GONE) {
            measureChildWithMargins(content, widthMeasureSpec, widthPadding,
                    heightMeasureSpec, heightPadding);
            final MarginLayoutParams lp = (MarginLayoutParams)
                    content.getLayoutParams();
            maxWidth = Math.max(maxWidth, content.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
            maxHeight += content.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
        }

        // heightPadding already includes the header, so the vertical padding is added again here
        // rather than reusing it; the total is header + content + padding.
        setMeasuredDimension(
                resolveSize(maxWidth + widthPadding, widthMeasureSpec),
                resolveSize(maxHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    /**
     * Unlike the framework version, this does not add the view's own padding; callers must pass
     * padding inside widthUsed and heightUsed, as onMeasure does.
     */
    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec,
                                           int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

        final int childWidthMeasureSpec = getChildMeasureSpec(parentWidthMeasureSpec,
                widthUsed + lp.leftMargin + lp.rightMargin,
                lp.width);
        final int childHeightMeasureSpec = getChildMeasureSpec(parentHeightMeasureSpec,
                heightUsed + lp.topMargin + lp.bottomMargin, lp.height
        );

        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int childCount = getChildCount();

        View header = null;
        View content = null;
        if (childCount >= 1) {
            content = getChildAt(0);
        }
        if (childCount >= 2) {
            header = getChildAt(1);
        }

        // parentDown is the inner bottom edge in this view's own coordinates.
        final int parentTop = getPaddingTop();
        final int parentDown = (bottom - top) - getPaddingBottom();

        if (header != null && header.getVisibility() != GONE) {
            final MarginLayoutParams lp = (MarginLayoutParams) header.getLayoutParams();

            final int childLeft = getPaddingLeft() + lp.leftMargin;
            final int childDown = parentDown - lp.bottomMargin;
            // The header's bottom sits at the inner bottom minus its bottom margin, and its top is
            // clamped so a tall header never rises above the top padding. For example, height 600,
            // no padding and header 56 give 544..600.
            final int childTop = Math.max(childDown - header.getMeasuredHeight(), parentTop);
            header.layout(childLeft, childTop, childLeft + header.getMeasuredWidth(), childDown);
        }

        if (content != null && content.getVisibility() != GONE) {
            final MarginLayoutParams lp = (MarginLayoutParams) content.getLayoutParams();

            final int childLeft = getPaddingLeft() + lp.leftMargin;
            // The content starts at the top; it does not overlap the header only because onMeasure
            // already took the header's height off the space it was given.
            final int childTop = parentTop + lp.topMargin;
            final int childDown = childTop + content.getMeasuredHeight();

            content.layout(childLeft, childTop, childLeft + content.getMeasuredWidth(), childDown);
        }

    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Child params that are not already MarginLayoutParams are wrapped in one.
        return p instanceof MarginLayoutParams
                ? p
                : new MarginLayoutParams(p);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Children added without params get full width and wrapped height.
        return new MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Rejecting any other params type makes addView convert them through generateLayoutParams,
        // so the MarginLayoutParams casts always succeed.
        return super.checkLayoutParams(p) && p instanceof MarginLayoutParams;
    }

}
