/*
 * View layout binding adapters. Visibility changes fade through alpha animations whose phase is
 * stored in a view tag. Other adapters set the bottom-sheet peek height, top margin, width and
 * height from float values.
 */
package de.lorbevex.ekz.onleihe.binding;

import android.support.design.widget.BottomSheetBehavior;
import android.view.View;
import android.view.ViewGroup;

import de.lorbevex.ekz.onleihe.R;

public class ViewLayoutBindings {

    // States kept in the fade_visibility_tag; 0 means the view was never handled yet
    private static final int FADE_VISIBILITY_STATE_IDLE = 1;
    /**
     * Set by the fade-in start action and cleared again by its end action.
     */
    private static final int FADE_VISIBILITY_STATE_FADE_IN_PENDING = 2;
    /**
     * Set by the fade-out start action and cleared again by its end action.
     */
    private static final int FADE_VISIBILITY_STATE_FADE_OUT_PENDING = 3;

    /**
     * Returns 0 when the tag is absent or not an Integer, which the fade logic reads as a view it
     * has never handled.
     */
    static int getIntTag(View view, int tagId) {
        Object tag = view.getTag(tagId);
        return tag instanceof Integer ? (Integer) tag : 0;
    }

    private static void setIntTag(View view, int tagId, int value) {
        view.setTag(tagId, value);
    }

    public static void setVisibilityFaded(View view, int visibility) {
        setVisibilityAnimated(view, visibility, 300);
    }

    public static void setVisibilityAnimated(final View view, final int visibility, long duration) {

        // The first call for a view sets visibility immediately, without animating, and marks the
        // view idle.
        int currentState = getIntTag(view, R.id.fade_visibility_tag);
        if (currentState == 0) {
            setIntTag(view, R.id.fade_visibility_tag, FADE_VISIBILITY_STATE_IDLE);
            view.setVisibility(visibility);
        } else if (view.getVisibility() != visibility || currentState != FADE_VISIBILITY_STATE_IDLE) {
            if (visibility == View.VISIBLE) {
                // Alpha drops to 0 before the animation is built and before the view is shown, so
                // it fades up from transparent.
                view.setAlpha(0f);
                // The start action makes the view visible while it is still transparent. The end
                // action marks it idle and restores full alpha.
                view.animate()
                        .withStartAction(() -> beginFadeIn(view, visibility))
                        .withEndAction(() -> finishFadeIn(view, visibility))
                        .alpha(1f)
                        .setDuration(duration)
                        .start();
            } else {
                // The view stays shown while it fades. The end action applies the new visibility,
                // then resets alpha to 1, so the view is opaque whenever it is shown again.
                view.animate()
                        .withStartAction(() -> beginFadeOut(view))
                        .withEndAction(() -> finishFadeOut(view, visibility))
                        .alpha(0f)
                        .setDuration(duration)
                        .start();

            }
        }

    }

    /**
     * Repeats the alpha reset because the start action may run after other alpha changes.
     */
    private static void beginFadeIn(View view, int visibility) {
        setIntTag(view, R.id.fade_visibility_tag, FADE_VISIBILITY_STATE_FADE_IN_PENDING);
        view.setAlpha(0f);
        view.setVisibility(visibility);
    }

    private static void finishFadeIn(View view, int visibility) {
        setIntTag(view, R.id.fade_visibility_tag, FADE_VISIBILITY_STATE_IDLE);
        view.setVisibility(visibility);
        view.setAlpha(1f);
    }

    private static void beginFadeOut(View view) {
        setIntTag(view, R.id.fade_visibility_tag, FADE_VISIBILITY_STATE_FADE_OUT_PENDING);
    }

    /**
     * Alpha goes back to 1 only after the visibility change, so the view never flashes opaque
     * while still shown.
     */
    private static void finishFadeOut(View view, int visibility) {
        setIntTag(view, R.id.fade_visibility_tag, FADE_VISIBILITY_STATE_IDLE);
        view.setVisibility(visibility);
        view.setAlpha(1f);
    }

    public static void setBottomSheetPeekHeight(View view, float height) {
        BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(view);
        if (bottomSheetBehavior != null) {
            // The float height is truncated, so 120.9 becomes a peek height of 120.
            bottomSheetBehavior.setPeekHeight((int) height);
        }
    }

    public static void setTopMargin(View view, final float marginTop) {
        // Views whose layout params carry no margins are left unchanged.
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            layoutParams.setMargins(layoutParams.leftMargin,
                    roundToPixels(marginTop),
                    layoutParams.rightMargin,
                    layoutParams.bottomMargin);
            view.setLayoutParams(layoutParams);
        }
    }

    public static void setWidth(View view, float width) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Truncates, so 99.9 becomes 99. Negative values such as the MATCH_PARENT constant pass
        // through as given.
        params.width = (int) width;
        view.setLayoutParams(params);
    }

    public static void setHeight(View view, float height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Same truncation as setWidth, applied to the height.
        params.height = (int) height;
        view.setLayoutParams(params);
    }

    /**
     * Adds 0.5 and truncates toward zero, so 2.4 becomes 2 and 2.6 becomes 3. A non-zero input
     * that would end up 0 is forced to 1 or -1: 0.3 gives 1 and -0.3 gives -1. Larger negatives
     * truncate toward zero, so -1.7 gives -1.
     */
    private static int roundToPixels(float pixels) {
        int rounded = (int) (pixels + 0.5f);
        if (rounded != 0) {
            return rounded;
        } else if (pixels == 0) {
            return 0;
        } else if (pixels > 0) {
            return 1;
        }
        return -1;
    }
}
