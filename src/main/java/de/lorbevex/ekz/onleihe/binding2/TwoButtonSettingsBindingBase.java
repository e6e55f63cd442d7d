/*
 * Abstract base for a binding with a left and a right image button. It holds both buttons plus a
 * theme view model and a TeaReader, and leaves both setters abstract.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.ImageButton;

import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.reader.items.TeaReader;

public abstract class TwoButtonSettingsBindingBase extends
        ViewDataBinding {
    public final ImageButton leftButton;
    public final ImageButton rightButton;
    /**
     * Protected and null until assigned; this base class never writes them itself.
     */
    protected ThemeViewModel mSettings;
    protected TeaReader mDetails;

    protected TwoButtonSettingsBindingBase(Object _bindingComponent,
            View _root, int _localFieldCount, ImageButton leftButton,
            ImageButton rightButton) {
        super(_bindingComponent, _root, _localFieldCount);
        this.leftButton = leftButton;
        this.rightButton = rightButton;
    }

    public abstract void setSettings(ThemeViewModel Settings);

    public abstract void setDetails(TeaReader Details);
}
