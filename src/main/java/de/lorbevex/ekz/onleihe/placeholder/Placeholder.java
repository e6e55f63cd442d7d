/*
 * Observable contract that a view binds to: icon, title, subtitle, two optional buttons and
 * visibility. Each button supplies its own icon, title and click handling.
 */
package de.lorbevex.ekz.onleihe.placeholder;

import android.databinding.Observable;
import android.view.View;

public interface Placeholder extends Observable {

    int getIcon();

    CharSequence getTitle();

    CharSequence getSubtitle();

    PlaceholderButton getPrimaryButton();

    PlaceholderButton getSecondaryButton();

    boolean isVisible();

    interface PlaceholderButton extends Observable {

        int getIcon();

        CharSequence getTitle();

        void onClick(View button);

    }
}
