/*
 * Helpers for the soft keyboard, colors, view redraws, themed dialogs, error and link messages,
 * layout choice and state-dependent background drawables. Dialogs go through showDialog, which
 * shows them and then colors their buttons, so showErrorMessage and showLinkMessage reach it by
 * posting to the main looper after picking an activity with getFragmentActivity and falling back
 * to the given context. createStatefulDrawable builds on createRippleDrawable, which combines
 * createColorStateDrawable with createRippleMask.
 */
package de.lorbevex.ekz.onleihe.util;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.method.LinkMovementMethod;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.OnleiheApplication;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.media.LaunchTarget;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

import java.util.Arrays;

public class UiUtils {

    /**
     * Does nothing when either argument is null; otherwise hides the keyboard attached to the
     * view's window and then asks focus for that view.
     */
    public static void hideKeyboard(Context ctx, View v) {
        if (ctx == null || v == null)
            return;
        InputMethodManager inputManager = (InputMethodManager) ctx
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        v.requestFocus();
    }

    /**
     * Does nothing when either argument is null; SHOW_IMPLICIT asks for the keyboard without
     * forcing it.
     */
    public static void showKeyboard(Context ctx, EditText c) {
        if (ctx == null || c == null)
            return;
        InputMethodManager inputManager = (InputMethodManager) ctx
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(c, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Scales only the alpha channel and keeps red, green and blue; for example alpha 128 with
     * factor 0.5 gives round(64.0) = 64, and factor 1 leaves the color unchanged.
     */
    public static int withAlpha(int color, float factor) {
        return Color.argb(Math.round(Color.alpha(color) * factor),
                Color.red(color),
                Color.green(color),
                Color.blue(color));
    }

    /**
     * Invalidates the view first and then recurses depth first into every child, so a whole
     * subtree redraws.
     */
    public static void invalidateTree(View view) {
        view.invalidate();
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0, len = viewGroup.getChildCount(); i < len; i++) {
                invalidateTree(viewGroup.getChildAt(i));
            }
        }
    }

    /**
     * The positive button takes the theme's tab colors and the neutral and negative buttons take
     * middle grey; getButton returns null for a button the dialog lacks, hence each check.
     */
    public static void applyDialogButtonColors(AlertDialog dialog) {
        Context context = dialog.getContext();
        ThemeViewModel themeViewModel = ThemeViewModel.getInstance(dialog.getContext());
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (button != null) {
            button.setTextColor(themeViewModel.tabColorStates.get());
        }
        button = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        if (button != null) {
            button.setTextColor(ContextCompat.getColor(context, R.color.textColor_middleGrey));
        }
        button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (button != null) {
            button.setTextColor(ContextCompat.getColor(context, R.color.textColor_middleGrey));
        }
    }

    /**
     * Returns the context itself when it is a FragmentActivity. Otherwise it asks for the frontmost activity,
     * which may be null; callers fall back to the given context.
     */
    public static android.support.v4.app.FragmentActivity getFragmentActivity(Context context) {
        // A FragmentActivity context is returned as is; any other context asks the activity
        // provider.
        if (context instanceof android.support.v4.app.FragmentActivity)
            return (android.support.v4.app.FragmentActivity) context;
        else
            return OnleiheApplication.getActivityProvider(context).getFrontmostActivity();
    }

    /**
     * Colors are applied after show because the dialog's buttons exist only once it is shown.
     */
    public static void showDialog(AlertDialog dialog) {
        dialog.show();
        applyDialogButtonColors(dialog);
    }

    /**
     * With an activity the error appears as a dialog posted to the main looper, so this can be
     * called from any thread; otherwise a notification is posted on the channel named after
     * LaunchTarget.ERROR.
     */
    public static void showErrorMessage(Context context, CharSequence title, CharSequence message) {
        Context ctx = getFragmentActivity(context);
        if (ctx == null)
            ctx = context;

        if (ctx instanceof Activity) {
            // A separate effectively final copy is needed because ctx is reassigned above and the
            // lambda can only capture final values.
            Context finalCtx = ctx;
            new Handler(context.getMainLooper()).post(() -> showErrorDialog(finalCtx, title, message));
        } else {
            // without an activity the error is shown as a notification
            Notification notification =
                    new NotificationCompat.Builder(ctx, LaunchTarget.ERROR.name())
                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentTitle(title)
                            .setContentText(message)
                            .setAutoCancel(true)
                            .build();
            // The fixed notification id makes a newer error replace the one already shown instead
            // of stacking.
            NotificationManagerCompat.from(ctx)
                    .notify(R.id.general_error_notification_id, notification);
        }
    }

    /**
     * Builds a one-button dialog whose OK button closes it, shown through showDialog so the button
     * is colored.
     */
    private static void showErrorDialog(Context ctx, CharSequence title, CharSequence message) {
        showDialog(new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, UiUtils::dismissDialog)
                .create());
    }

    private static void dismissDialog(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }

    /**
     * Shows the message in a custom view so that links inside it can be clicked, posting the
     * dialog to the main looper just like showErrorMessage does.
     */
    public static void showLinkMessage(Context context, CharSequence title, CharSequence message) {
        Context ctx = getFragmentActivity(context);
        if (ctx == null)
            ctx = context;

        // Padding sizes come from the given context's resources; the message gets the blue margin
        // and its container the violet margin.
        int blueMargin = (int) context.getResources().getDimension(R.dimen.margin_blue);
        int violetMargin = (int) context.getResources().getDimension(R.dimen.margin_violet);

        TextView tvMessage = new TextView(ctx);
        tvMessage.setText(message);
        tvMessage.setPadding(blueMargin, blueMargin, blueMargin, blueMargin);
        // LinkMovementMethod is what makes link spans in the message respond to taps; plain text
        // shows no links.
        tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
        tvMessage.setClickable(true);

        LinearLayout ll = new LinearLayout(ctx);
        ll.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        ll.setPadding(violetMargin, violetMargin, violetMargin, violetMargin);
        ll.addView(tvMessage);

        Context finalCtx = ctx;
        new Handler(context.getMainLooper()).post(() -> showCustomDialog(finalCtx, title, ll));
    }

    private static void showCustomDialog(Context ctx, CharSequence title, LinearLayout ll) {
        showDialog(new AlertDialog.Builder(ctx, R.style.DialogCustom)
                .setTitle(title)
                .setView(ll)
                .setPositiveButton(R.string.ok, UiUtils::dismissCustomDialog)
                .create());
    }

    private static void dismissCustomDialog(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }

    /**
     * A device whose resources declare the tablet footer layout always counts; any other device
     * counts only in landscape, so a phone rotated by 90 or 270 degrees returns true and one at 0
     * or 180 returns false.
     */
    public static boolean usesTabletLayout(Context context) {
        if (context.getResources().getBoolean(R.bool.footer_player_tablet_layout)) {
            return true;
        } else {
            int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getRotation();

            return rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        }
    }

    /**
     * In the activated state the given drawable is shown; in every other state the ripple built
     * from the two colors is shown, with 300 ms fades between them.
     */
    public static Drawable createStatefulDrawable(Drawable activatedDrawable, int normalColor, int pressedColor) {
        Drawable drawable = createRippleDrawable(normalColor, pressedColor, normalColor, pressedColor);

        StateListDrawable ld = new StateListDrawable();
        ld.setEnterFadeDuration(300);
        ld.setExitFadeDuration(300);
        // A StateListDrawable uses the first entry that matches, so the activated entry must come
        // before the empty catch-all or it would never be picked.
        ld.addState(new int[]{android.R.attr.state_activated}, activatedDrawable);
        ld.addState(new int[]{}, drawable);

        return ld;
    }

    /**
     * From Lollipop on, the ripple supplies the pressed color, using the pressed-activated color
     * while activated, so the background only switches between the normal and activated colors;
     * older versions use the plain color states with all four colors.
     */
    public static Drawable createRippleDrawable(int normalColor, int pressedColor, int activatedColor, int pressedActivatedColor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ColorStateList rippleColor = new ColorStateList(new int[][]{
                    new int[]{android.R.attr.state_activated}, new int[]{}
            }, new int[]{
                    pressedActivatedColor, pressedColor
            });

            StateListDrawable colorStateListDrawable = createColorStateDrawable(normalColor, normalColor, activatedColor, activatedColor);
            Drawable drawableMask = createRippleMask();
            return new RippleDrawable(rippleColor, colorStateListDrawable, drawableMask);
        } else {
            return createColorStateDrawable(normalColor, pressedColor, activatedColor, pressedActivatedColor);
        }
    }

    /**
     * Eight radii give x and y for each of the four corners, each 3 pixels; the paint is opaque
     * white because a ripple mask is used only for its shape and alpha.
     */
    private static Drawable createRippleMask() {
        float[] innerRadii = new float[8];
        Arrays.fill(innerRadii, 3);
        RoundRectShape shape = new RoundRectShape(innerRadii, null, null);
        ShapeDrawable drawable = new ShapeDrawable(shape);
        drawable.getPaint().setColor(0xFFFFFFFF);
        return drawable;
    }

    /**
     * Entries run from most to least specific because the first match wins. The
     * pressed-and-activated entry is added only when its color differs from pressed, and the
     * activated entry only when it differs from normal; with activated equal to normal, an
     * activated view falls through to the normal entry.
     */
    public static StateListDrawable createColorStateDrawable(int normalColor, int pressedColor,
                                                             int activatedColor, int pressedActivatedColor) {
        StateListDrawable drawable = new StateListDrawable();
        if (pressedActivatedColor != pressedColor)
            drawable.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_activated},
                    new ColorDrawable(pressedActivatedColor));
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
        drawable.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(pressedColor));
        if (activatedColor != normalColor)
            drawable.addState(new int[]{android.R.attr.state_activated}, new ColorDrawable(activatedColor));
        drawable.addState(new int[]{}, new ColorDrawable(normalColor));
        return drawable;
    }
}
