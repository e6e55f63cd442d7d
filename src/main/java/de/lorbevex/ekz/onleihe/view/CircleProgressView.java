/*
 * Draws a circular progress ring. A background circle is painted in one colour, and a foreground
 * arc whose sweep is proportional to progress is painted in another. A progress of -1 switches to
 * an indeterminate spinner: a Timer posts a redraw every 100 ms, and each draw moves a 90° arc
 * forward by 45°. The Timer is started by setProgress and onAttachedToWindow, and it is stopped on
 * detach or when progress leaves -1. Every cancel is followed by a new Timer, because a cancelled
 * Timer cannot be scheduled again. When cancelable, a filled inset rectangle is drawn on top with
 * the foreground paint.
 */
package de.lorbevex.ekz.onleihe.view;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import de.lorbevex.ekz.onleihe.R;

import java.util.Timer;
import java.util.TimerTask;

public class CircleProgressView extends View {

    /**
     * When true, onDraw paints a filled rectangle over the ring using the foreground paint.
     */
    private boolean mCancelable = false;
    protected Paint backgroundPaint = new Paint();
    protected Paint foregroundPaint = new Paint();
    /**
     * Fraction of a full turn, so 1 is a whole circle. Any negative value draws the spinner, but
     * only exactly -1 starts the redraw Timer.
     */
    private float progress;
    private RectF arcBounds = new RectF();
    /**
     * Canvas angles are measured clockwise from 3 o'clock, so the default 270 starts the arc at 12
     * o'clock.
     */
    private float startAngle = 270;
    /**
     * The spinner's current position, advanced by 45° on every draw in indeterminate mode.
     */
    private float spinAngle = 270;
    private Timer timer = new Timer();
    /**
     * Kept so that a non-animated setProgressAnimated can cancel an animation that is still
     * running.
     */
    private ObjectAnimator progressAnimator;

    public CircleProgressView(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    @TargetApi(21)
    public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs);
    }

    /**
     * Without attributes it falls back to the same black, white and 1dp defaults. With attributes,
     * setProgress runs with the parsed value, so a circleProgress of -1 in XML already schedules
     * the spinner Timer here.
     */
    private void initAttributes(Context context, AttributeSet attributeSet) {
        if (attributeSet != null) {
            TypedArray a = null;
            try {
                a = context.getResources().obtainAttributes(attributeSet,
                        R.styleable.CircleProgressView);
                setForegroundColor(a.getColor(R.styleable.CircleProgressView_circleForegroundColor, Color.BLACK));
                setBackgroundColor(a.getColor(R.styleable.CircleProgressView_circleBackgroundColor, Color.WHITE));
                // The default thickness of 1dp is converted to pixels, so a density of 2 gives a
                // 2px stroke.
                setThickness(a.getDimension(R.styleable.CircleProgressView_circleThickness,
                        1f * context.getResources().getDisplayMetrics().density));
                setProgress(a.getFloat(R.styleable.CircleProgressView_circleProgress, progress));
                setStartAngle(a.getFloat(R.styleable.CircleProgressView_circleStartAngle, startAngle));
            } finally {
                if (a != null) {
                    a.recycle();
                }
            }
        } else {
            setThickness(1f * context.getResources().getDisplayMetrics().density);
            setForegroundColor(Color.BLACK);
            setBackgroundColor(Color.WHITE);
        }

        // The stroke caps and styles are set after both branches, so they apply however the view
        // was created.
        backgroundPaint.setStrokeCap(Paint.Cap.ROUND);
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.STROKE);

        foregroundPaint.setStrokeCap(Paint.Cap.SQUARE);
        foregroundPaint.setAntiAlias(true);
        foregroundPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Always asks for animation, but setProgressAnimated only animates increases.
     */
    public static void bindProgress(CircleProgressView view,
            float progress) {
        view.setProgressAnimated(progress, true);
    }

    public static void bindForegroundColor(
            CircleProgressView view, int color) {
        view.setForegroundColor(color);
    }

    public static void bindCancelable(CircleProgressView view,
            boolean cancelable) {
        view.setCancelable(cancelable);
    }

    /**
     * Overrides View's background colour without calling super. The colour goes to the ring's
     * background paint, and a redraw is skipped when the colour is unchanged.
     */
    @Override public void setBackgroundColor(int color) {
        if (color != backgroundPaint.getColor()) {
            backgroundPaint.setColor(color);
            invalidate();
        }
    }

    public boolean isCancelable() {
        return mCancelable;
    }

    public void setCancelable(boolean cancelable) {
        this.mCancelable = cancelable;
    }

    public int getBackgroundColor() {
        return backgroundPaint.getColor();
    }

    public void setForegroundColor(int color) {
        if (color != foregroundPaint.getColor()) {
            foregroundPaint.setColor(color);
            invalidate();
        }
    }

    public int getForegroundColor() {
        return foregroundPaint.getColor();
    }

    /**
     * Both paints get the same width. getThickness reads it back from the foreground paint.
     */
    public void setThickness(float thickness) {
        foregroundPaint.setStrokeWidth(thickness);
        backgroundPaint.setStrokeWidth(thickness);
        invalidate();
    }

    public float getThickness() {
        return foregroundPaint.getStrokeWidth();
    }

    /**
     * Detaching cancelled the redraw Timer, so an indeterminate view restarts it here. The old
     * Timer is cancelled first so that two tasks never run at once.
     */
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (progress == -1) {
            timer.cancel();
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override public void run() {
                    // TimerTask runs on the Timer's thread, so the redraw is posted rather than
                    // done with invalidate.
                    CircleProgressView.this.postInvalidate();
                }
            }, 0L, 100L);
        }
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        timer.cancel();
        timer = new Timer();
    }

    @Keep public void setProgress(float progress) {
        if (this.progress != progress) {
            float previousProgress = this.progress;
            this.progress = progress;
            invalidate();
            if (progress == -1) {
                // indeterminate: redraw periodically so the spinner moves
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override public void run() {
                        CircleProgressView.this.postInvalidate();
                    }
                }, 0L, 100L);
            } else if (previousProgress == -1) {
                // a cancelled Timer can't be scheduled again
                timer.cancel();
                timer = new Timer();
            }
        }
    }

    public void setProgressAnimated(float progress, boolean animate) {
        // Only increases animate. Decreases, equal values and the spinner value -1 jump straight
        // to the target after any running animation is stopped.
        if (animate && progress > this.progress) {
            ObjectAnimator progressOA = ObjectAnimator.ofFloat(this, "progress", progress)
                    .setDuration(300);
            progressOA.setInterpolator(new AccelerateDecelerateInterpolator());
            // With auto-cancel, a newer animator on the same property stops this one, so quick
            // successive increases do not fight.
            progressOA.setAutoCancel(true);
            progressAnimator = progressOA;
            progressOA.start();
        } else {
            if (progressAnimator != null) {
                progressAnimator.cancel();
            }
            setProgress(progress);
        }
    }

    public float getProgress() {
        return progress;
    }

    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
        invalidate();
    }

    public float getStartAngle() {
        return startAngle;
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The bounds are inset by half the stroke so the stroke stays inside the view. For
        // example, a 4px stroke on a 100px view gives bounds from 2 to 98.
        float thickness = foregroundPaint.getStrokeWidth() / 2;
        // The style is reset every frame because the cancel drawing below switches the shared
        // foreground paint to FILL.
        foregroundPaint.setStyle(Paint.Style.STROKE);
        arcBounds.set(thickness, thickness, getWidth() - thickness, getHeight() - thickness);

        // draw background
        canvas.drawArc(arcBounds, 0, 360, true, backgroundPaint);

        // draw foreground
        if (progress >= 0) {
            // Progress 0.25 gives a 90° sweep. The arc is drawn only when startAngle is positive.
            float sweepAngle = 360 * progress;
            if (startAngle > 0) {
                canvas.drawArc(arcBounds, startAngle, sweepAngle, false, foregroundPaint);
            }
        } else {
            canvas.drawArc(arcBounds, spinAngle, 90, false, foregroundPaint);
            // Each frame moves the arc 45°, so the start runs 270, 315, 0, 45 and so on, and a
            // full turn takes 8 ticks, about 800 ms.
            spinAngle = (spinAngle + 45) % 360;
        }
        if (mCancelable) {
            // draw cancel button
            foregroundPaint.setStyle(Paint.Style.FILL);
            // The rectangle is inset 7dp on every side from the canvas edges.
            float crossThick = dpToPx(getContext(), 7);
            canvas.drawRect(crossThick, crossThick, canvas.getWidth() - crossThick,
                    canvas.getHeight() - crossThick, foregroundPaint);
        }
    }

    private float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
