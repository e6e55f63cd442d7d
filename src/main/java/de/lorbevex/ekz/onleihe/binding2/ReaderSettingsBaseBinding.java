/*
 * Abstract base for the reader settings panel binding. It exposes the content and header rows, the
 * separator, two dividers and three section include bindings for border, color and font size. It
 * also holds the theme and reader-settings models that subclasses bind through setDocument and
 * setSettings.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.LinearLayout;

import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.reader.items.TeaReader;

public abstract class ReaderSettingsBaseBinding extends ViewDataBinding {
    public final LinearLayout content;
    public final LinearLayout header;
    public final AbstractReaderButtonsBinding borderSection;
    public final ColorSettingsBindingBase colorSection;
    public final TwoButtonSettingsBindingBase fontSizeSection;
    public final View separator;
    public final View bottomDivider;
    public final View topDivider;
    /**
     * Both models are written only by subclass setters; this base class reads neither.
     */
    protected ThemeViewModel document;
    protected TeaReader settings;

    protected ReaderSettingsBaseBinding(Object bindingComponent, View root, int localFieldCount, LinearLayout content, LinearLayout header, AbstractReaderButtonsBinding borderSection, ColorSettingsBindingBase colorSection, TwoButtonSettingsBindingBase fontSizeSection, View separator, View bottomDivider, View topDivider) {
        super(bindingComponent, root, localFieldCount);
        this.content = content;
        this.header = header;
        this.borderSection = borderSection;
        // Each include is registered as contained right after assignment, so any rebind it
        // requests goes through this binding.
        setContainedBinding(this.borderSection);
        this.colorSection = colorSection;
        setContainedBinding(this.colorSection);
        this.fontSizeSection = fontSizeSection;
        setContainedBinding(this.fontSizeSection);
        this.separator = separator;
        this.bottomDivider = bottomDivider;
        this.topDivider = topDivider;
    }

    public abstract void setDocument(ThemeViewModel Document);

    public abstract void setSettings(TeaReader Settings);
}
