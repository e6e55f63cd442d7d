/*
 * Tints a subtitle TextView and the indeterminate progress bar beside it with the theme's primary
 * colour. setItem stores the theme, registers it as observable slot 1 and sets dirty bit 0x2.
 * executeBindings then reads theme.primaryColor, registers that ObservableInt as slot 0 so later
 * value changes set bit 0x1 through onProgressChanged, and applies the colour. Bit 0x4 comes only
 * from invalidateAll, which the constructor calls so that the first pass runs. Dirty bits are read
 * and written under the instance lock.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.adapters.Converters;

import android.databinding.DataBindingComponent;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

/**
 * DataBinding for a subtitle text with a progress bar, both tinted with the theme color
 */
public class ProgressSubtitleBinding extends AbstractSubtitleBinding {

    /**
     * With both null, mapBindings fills the view array from the tagged views alone.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    // views
    private final LinearLayout rootLayout;
    private final ProgressBar progressBar;
    // state
    private long dirtyFlags = -1;

    public ProgressSubtitleBinding(DataBindingComponent bindingComponent, View root) {
        // Three views come back: index 0 is the root LinearLayout, 1 is the progress bar and 2 is
        // the subtitle TextView, as the private constructor casts them.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    private ProgressSubtitleBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Two observable slots: 0 for the theme's primaryColor and 1 for the theme itself.
        super(bindingComponent, root, 2, (TextView) bindings[2]);
        rootLayout = (LinearLayout) bindings[0];
        rootLayout.setTag(null);
        progressBar = (ProgressBar) bindings[1];
        progressBar.setTag(null);
        subtitleView.setTag(null);
        setRootTag(root);
        // Replaces the initial -1 with bit 0x4 and schedules the first pass, so the colour is
        // applied even if setItem is never called (it is then 0).
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x4 lies inside the 0x7 mask of executeBindings, so it forces the full pass; setItem
            // uses 0x2 and the colour observable uses 0x1.
            dirtyFlags = 0x04L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        if (BR.themeVM == variableId) {
            setItem((ThemeViewModel) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setItem(ThemeViewModel theme) {
        // Registering before storing moves slot 1 to the new theme, so a later whole-object change
        // on it sets bit 0x2 through onItemChanged.
        updateRegistration(1, theme);
        this.item = theme;
        synchronized (this) {
            dirtyFlags |= 2L;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot given to updateRegistration; returning true tells the base
        // class the bindings are dirty so that it rebinds.
        switch (localFieldId) {
            case 0:
                return onProgressChanged((ObservableInt) object, fieldId);
            case 1:
                return onItemChanged((ThemeViewModel) object, fieldId);
        }
        return false;
    }

    /**
     * Only BR._all is handled; any other property id returns false and sets no bit.
     */
    private boolean onProgressChanged(ObservableInt progressColor, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    dirtyFlags |= 1L;
                }
                return true;
            }
        }
        return false;
    }

    private boolean onItemChanged(ThemeViewModel theme, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    dirtyFlags |= 2L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // Taking and clearing the flags under the lock means a change that arrives while the views
        // are updated sets fresh bits and gets its own pass instead of being lost.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        ObservableInt primaryColor = null;
        int colorResult = 0;
        ThemeViewModel item = this.item;

        if ((dirtyFlags & 0x7L) != 0) {
            if (item != null) {
                // read theme.primaryColor
                primaryColor = item.primaryColor;
            }
            // Runs on every pass that has any bit set, so swapping themes moves slot 0 to the new
            // theme's ObservableInt.
            updateRegistration(0, primaryColor);
            // With no theme or no primaryColor the colour stays 0, and that 0 is applied as is.
            if (primaryColor != null) {
                // read theme.primaryColor.get()
                colorResult = primaryColor.get();
            }
        }

        if ((dirtyFlags & 0x7L) != 0) {
            // setIndeterminateTintList exists only from API 21, so on older devices the bar keeps
            // its default tint while the text is still coloured.
            if (getBuildSdkInt() >= 21) {
                progressBar.setIndeterminateTintList(Converters.convertColorToColorStateList(colorResult));
            }
            subtitleView.setTextColor(colorResult);
        }
    }
}
