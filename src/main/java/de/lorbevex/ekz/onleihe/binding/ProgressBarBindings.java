/*
 * Animates and tints ProgressBar views. The overloads add a default 1000 ms duration and a start
 * from zero, then drive the view's progress property with an ObjectAnimator. Tinting takes one
 * path on Android M and above and another on older versions.
 */
package de.lorbevex.ekz.onleihe.binding;

import android.animation.ObjectAnimator;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RotateDrawable;
import android.os.Build;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.widget.ProgressBar;

public class ProgressBarBindings {

    public static void animateProgress(ProgressBar view, int progress, int max) {
        animateProgress(view, progress, max, 1000);
    }

    public static void animateProgress(ProgressBar view, int progress, int max, long duration) {
        animateProgress(view, progress, max, false, duration);
    }

    public static void animateProgress(ProgressBar view,
                                       int progress,
                                       int max,
                                       boolean allowInterruption,
                                       long duration) {
        // Scaling both ends by 10000 gives the animator fine steps. For example, progress 3 of max
        // 10 animates to 30000 of 100000. A max above 214748 would overflow int.
        view.setMax(max * 10000);
        int toProgress = progress * 10000;
        // Without interruption, every animation restarts from 0. Otherwise it continues from the
        // bar's current value. Both shorter overloads pass false.
        int fromProgress = allowInterruption ? view.getProgress() : 0;
        ObjectAnimator.ofInt(view, "progress", fromProgress, toProgress)
                .setDuration(duration)
                .start();
    }

    public static void setProgressTint(ProgressBar view, int color, Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            view.setProgressDrawable(drawable);
            // A single empty state set matches every state, so the colour applies throughout.
            view.setProgressTintList(new ColorStateList(new int[][]{new int[0]}, new int[]{color}));
        } else {
            Drawable target = drawable;
            // On older versions, a RotateDrawable's inner drawable gets the colour filter, while
            // the wrapper itself is still installed as the progress drawable.
            if (target instanceof RotateDrawable) {
                target = ((RotateDrawable) target).getDrawable();
            }
            if (target != null) {
                target.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
            view.setProgressDrawable(drawable);
        }
    }
}
