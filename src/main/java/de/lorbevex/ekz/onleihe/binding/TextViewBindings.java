/*
 * Binding adapters for TextView. Three methods replace the left compound drawable, optionally
 * tinted, while keeping the other three sides. setHighlightedText shows a string with a background
 * colour across its whole length.
 */
package de.lorbevex.ekz.onleihe.binding;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.widget.TextView;

public class TextViewBindings {

    public static void setLeftDrawable(TextView view, int drawableRes) {
        // The array is ordered left, top, right, bottom. Indexes 1 to 3 are passed back unchanged,
        // so only the left side changes.
        Drawable[] drawables = view.getCompoundDrawables();
        // A resource id of 0 removes the left drawable.
        Drawable leftDrawable = drawableRes != 0 ? ContextCompat.getDrawable(view.getContext(), drawableRes) : null;
        // Intrinsic bounds size each drawable from its own dimensions, so no setBounds call is
        // needed.
        view.setCompoundDrawablesWithIntrinsicBounds(leftDrawable,
                drawables[1],
                drawables[2],
                drawables[3]);
    }

    public static void setLeftDrawableTint(TextView view, int drawableRes, ColorStateList color) {
        Drawable[] drawables = view.getCompoundDrawables();
        Drawable leftDrawable = null;
        if (drawableRes != 0) {
            leftDrawable = ContextCompat.getDrawable(view.getContext(), drawableRes);
            leftDrawable = DrawableCompat.wrap(leftDrawable);
            // The drawable is mutated so the tint does not carry over to other drawables loaded
            // from the same resource.
            leftDrawable.mutate();
            // This version takes a state list, so the colour can vary with the view's state.
            DrawableCompat.setTintList(leftDrawable, color);
        }
        view.setCompoundDrawablesWithIntrinsicBounds(leftDrawable,
                drawables[1],
                drawables[2],
                drawables[3]);
    }

    public static void setLeftDrawableTintRes(TextView view, int drawableRes, int color) {
        Drawable[] drawables = view.getCompoundDrawables();
        Drawable leftDrawable = null;
        if (drawableRes != 0) {
            leftDrawable = ContextCompat.getDrawable(view.getContext(), drawableRes);
            leftDrawable = DrawableCompat.wrap(leftDrawable);
            leftDrawable.mutate();
            // Same as setLeftDrawableTint, but with one fixed colour for all states.
            DrawableCompat.setTint(leftDrawable, color);
        }
        view.setCompoundDrawablesWithIntrinsicBounds(leftDrawable,
                drawables[1],
                drawables[2],
                drawables[3]);
    }

    public static void setHighlightedText(TextView view, String textPortion, int color) {

        SpannableString text = new SpannableString(textPortion);
        BackgroundColorSpan activeColorSpan = new BackgroundColorSpan(color);
        // The span covers the entire string. An empty string gets a zero-length span and shows
        // nothing highlighted.
        text.setSpan(activeColorSpan, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(text);
    }
}
