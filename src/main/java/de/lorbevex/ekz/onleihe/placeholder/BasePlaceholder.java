/*
 * Holds a placeholder's icon, title, subtitle and up to two buttons, all set once in the
 * constructor and read through the Placeholder getters. No shown method reassigns a field or calls
 * a notify method, so observers registered through BaseObservable get no change events from this
 * class. SimpleButton connects a ClickListener to PlaceholderButton by forwarding each click
 * together with the clicked view.
 */
package de.lorbevex.ekz.onleihe.placeholder;

import android.databinding.BaseObservable;
import android.view.View;

public class BasePlaceholder extends BaseObservable implements Placeholder {

    private int icon;
    private CharSequence title;
    private CharSequence subtitle;
    private PlaceholderButton primaryButton;
    private PlaceholderButton secondaryButton;
    /**
     * Only this class can reach the private field, and nothing here sets it, so every instance and
     * every subclass reports visible.
     */
    private boolean visible = true;

    /**
     * Either button may be null; the getters hand the stored value back unchanged.
     */
    public BasePlaceholder(int icon,
                           CharSequence title,
                           CharSequence subtitle,
                           PlaceholderButton primaryButton,
                           PlaceholderButton secondaryButton) {
        this.icon = icon;
        this.title = title;
        this.subtitle = subtitle;
        this.primaryButton = primaryButton;
        this.secondaryButton = secondaryButton;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public int getIcon() {
        return icon;
    }

    @Override
    public CharSequence getTitle() {
        return title;
    }

    @Override
    public CharSequence getSubtitle() {
        return subtitle;
    }

    @Override
    public PlaceholderButton getPrimaryButton() {
        return primaryButton;
    }

    @Override
    public PlaceholderButton getSecondaryButton() {
        return secondaryButton;
    }


    /**
     * The callback gets the clicked view, so a handler can reach that view's Context, for example
     * to start an activity.
     */
    public interface ClickListener {
        void onPerform(View button);
    }

    public static class SimpleButton extends BaseObservable implements PlaceholderButton {
        private final int icon;
        private final CharSequence title;
        private final ClickListener listener;

        public SimpleButton(int icon, CharSequence title, ClickListener listener) {
            this.icon = icon;
            this.title = title;
            this.listener = listener;
        }

        @Override
        public int getIcon() {
            return icon;
        }

        @Override
        public CharSequence getTitle() {
            return title;
        }

        @Override
        public void onClick(View button) {
            // The listener is dereferenced without a check, so a SimpleButton built with a null
            // listener throws NullPointerException on its first click.
            listener.onPerform(button);
        }
    }
}
