/*
 * Abstract base for the colour-scheme binding. It holds the three colour buttons, taken in the
 * order black, sepia, white, plus the bound theme view model and TeaReader, and leaves both
 * setters abstract.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.ImageButton;

import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.reader.items.TeaReader;

public abstract class ColorSettingsBindingBase extends
        ViewDataBinding {
    public final ImageButton blackButton;
    public final ImageButton sepiaButton;
    public final ImageButton whiteButton;
    /**
     * Stored by ColorSettingsBinding's setters and read by its executeBindings and click handler;
     * null until set.
     */
    protected ThemeViewModel mSettings;
    protected TeaReader mDetails;

    protected ColorSettingsBindingBase(Object _bindingComponent,
            View _root, int _localFieldCount, ImageButton blackButton,
            ImageButton sepiaButton, ImageButton whiteButton) {
        super(_bindingComponent, _root, _localFieldCount);
        this.blackButton = blackButton;
        this.sepiaButton = sepiaButton;
        this.whiteButton = whiteButton;
    }

    public abstract void setSettings(ThemeViewModel Settings);

    public abstract void setDetails(TeaReader Details);
}
