/*
 * Stands for "no placeholder": every getter returns 0, null or false, so isVisible is false.
 */
package de.lorbevex.ekz.onleihe.placeholder;

import android.databinding.Observable;

public class NullPlaceholder implements Placeholder {

    /**
     * The private constructor leaves this shared instance as the only one.
     */
    public static final Placeholder EMPTY = new NullPlaceholder();

    private NullPlaceholder() {
    }

    @Override
    public int getIcon() {
        return 0;
    }

    @Override
    public CharSequence getTitle() {
        return null;
    }

    @Override
    public CharSequence getSubtitle() {
        return null;
    }

    @Override
    public PlaceholderButton getPrimaryButton() {
        return null;
    }

    @Override
    public PlaceholderButton getSecondaryButton() {
        return null;
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    /**
     * Callbacks are neither stored nor called, because the state above never changes.
     */
    @Override
    public void addOnPropertyChangedCallback(Observable.OnPropertyChangedCallback callback) {
    }

    @Override
    public void removeOnPropertyChangedCallback(Observable.OnPropertyChangedCallback callback) {
    }
}
