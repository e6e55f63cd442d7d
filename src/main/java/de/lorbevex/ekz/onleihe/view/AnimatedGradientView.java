/*
 * Draws a shimmer: a band filled with a repeating outer→inner→outer linear gradient slides from
 * left to right across the view, and the rest of the view is filled with the solid outer color. An
 * ObjectAnimator drives the "gradientOffset" property from -1.2 to 1 over 2000 ms and repeats it
 * forever. The animation starts or resumes when the view is attached and pauses when it is
 * detached. Colors come from XML attributes or the setters, which rebuild the shader, and the
 * measured width can be capped by the gradientMaxWidth attribute.
 */
package de.lorbevex.ekz.onleihe.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import de.lorbevex.ekz.onleihe.R;

public class AnimatedGradientView extends View {

    private final int mMaxWidth;
    /**
     * Entries 0 and 2 always hold the same outer color and entry 1 the inner color, so the
     * gradient is symmetric.
     */
    private int[] gradientColors = new int[]{Color.BLACK, Color.WHITE, Color.BLACK};
    private int width;
    private int height;
    private Paint outerPaint = new Paint();
    private Paint innerPaint = new Paint();
    /**
     * Band position as a fraction of the width: 0 puts the band flush with the view, and -1 or 1
     * moves it fully out of view.
     */
    private float gradientOffset;
    private ObjectAnimator animator =
            ObjectAnimator.ofFloat(this, "gradientOffset", -1.2f, 1f).setDuration(2000);

    public AnimatedGradientView(Context context) {
        this(context, null);
    }

    public AnimatedGradientView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnimatedGradientView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.AnimatedGradientView);
        try {
            // With Integer.MAX_VALUE as the default, there is no width cap unless the attribute is
            // set.
            mMaxWidth = array.getDimensionPixelSize(R.styleable.AnimatedGradientView_gradientMaxWidth, Integer.MAX_VALUE);
            int outerColor = array.getColor(R.styleable.AnimatedGradientView_gradientOuterColor, Color.BLACK);
            int innerColor = array.getColor(R.styleable.AnimatedGradientView_gradientInnerColor, Color.WHITE);
            gradientColors[0] = outerColor;
            gradientColors[1] = innerColor;
            gradientColors[2] = outerColor;
        } finally {
            array.recycle();
        }
    }

    public void setOuterColor(int outerColor) {
        if (outerColor != gradientColors[0]) {
            gradientColors[0] = outerColor;
            gradientColors[2] = outerColor;
            updateGradient();
        }
    }

    public int getOuterColor() {
        return gradientColors[0];
    }

    public void setInnerColor(int innerColor) {
        if (innerColor != gradientColors[1]) {
            gradientColors[1] = innerColor;
            updateGradient();
        }
    }

    public int getInnerColor() {
        return gradientColors[1];
    }

    /**
     * Invalidates only the strip the band now covers, and only while the old or new offset is
     * below 1. For example, with width 200 and offset -0.5, curLeft is -100 and curRight is 100,
     * so 0..100 is redrawn. At -1.2 curRight is -40, so nothing is redrawn.
     */
    @Keep
    public void setGradientOffset(float percent) {
        float oldOffset = gradientOffset;
        gradientOffset = percent;
        if (oldOffset < 1f || gradientOffset < 1f) {
            int curLeft = (int) (gradientOffset * width);
            int curRight = curLeft + width;
            if (curRight > 0) {
                invalidate(Math.max(0, curLeft), 0, Math.min(width, curRight), height);
            }
        }
    }

    @Keep
    public float getGradientOffset() {
        return this.gradientOffset;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Cached because the shader and onDraw both need the current size.
        width = getWidth();
        height = getHeight();
        updateGradient();
    }

    private void updateGradient() {
        outerPaint.setColor(gradientColors[0]);
        // The shader spans exactly one view width along the vertical middle, and REPEAT tiles it
        // beyond that, so it must be rebuilt whenever the size or colors change.
        LinearGradient shader = new LinearGradient(0, height / 2, width, height / 2, gradientColors, null, Shader.TileMode.REPEAT);
        innerPaint.setShader(shader);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the width is clamped to mMaxWidth; the height keeps the framework default.
        setMeasuredDimension(
                Math.min(mMaxWidth,
                        getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec)),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // When |offset| is 1 or more, the whole view is outer color. Otherwise the canvas shifts
        // by offset pixels, the gradient rect is drawn, and the strip it leaves bare is filled
        // with outer. With width 200 and offset 0.25 (50 px), the gradient covers 50..200 and the
        // outer color covers 0..50. With -0.25, the gradient covers -50..150 and the outer color
        // covers 150..200.
        float offset = gradientOffset * width;
        if (Math.abs(gradientOffset) >= 1f) {
            canvas.drawRect(0, 0, width, height, outerPaint);
        } else {
            canvas.save();
            canvas.translate(offset, 0);
            canvas.drawRect(0, 0, Math.min(width - offset, width), height, innerPaint);
            canvas.restore();
            if (offset > 0) {
                canvas.drawRect(0, 0, offset, height, outerPaint);
            } else if (offset < 0) {
                canvas.drawRect(width + offset, 0, width, height, outerPaint);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            startAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!isInEditMode()) {
            stopAnimation();
        }
    }

    private void startAnimation() {
        // After a detach the animator is only paused, so reattaching resumes it where it stopped
        // instead of configuring it again.
        if(animator.isPaused()) {
            animator.resume();
        } else {
            animator.setRepeatCount(ObjectAnimator.INFINITE);
            // AccelerateInterpolator(1f) makes the band speed up during each pass.
            animator.setInterpolator(new AccelerateInterpolator(1f));
            animator.start();
        }
    }

    private void stopAnimation() {
        animator.pause();
    }

}
