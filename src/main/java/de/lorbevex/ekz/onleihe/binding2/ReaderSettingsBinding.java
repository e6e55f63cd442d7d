/*
 * Binds the reader settings panel: a content column with a header, a separator, two dividers and
 * three included sections for font size, border and color. The settings model and the theme model
 * are handed down to all three sections, and the settings' epub flag decides whether both dividers
 * show. Setters and field observers only set dirty bits under the lock. executeBindings reads and
 * clears those bits, applies the blocks whose masks match, then runs the three sections' bindings.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.reader.items.TeaReader;

/**
 * Dirty bits: 0x1 border, 0x2 color, 0x4 document, 0x8 settings, 0x10 font size, 0x20 settings
 * field BR.epub, 0x40 full rebind. 0x80 and 0x100 only record the epub branch.
 */
public class ReaderSettingsBinding extends ReaderSettingsBaseBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes;

    private static final SparseIntArray sViewsWithIds;

    static {
        // The three includes sit under view 0 and fill slots 3, 4 and 5 of the bindings array. The
        // header and the separator are found by id and fill slots 6 and 7.
        sIncludes = new ViewDataBinding.IncludedLayouts(8);
        sIncludes.setIncludes(0, new String[] {"include_reader_settings_fontsize", "include_reader_settings_border", "include_reader_settings_color"}, new int[] {3, 4, 5}, new int[] {R.layout.include_reader_settings_fontsize, R.layout.include_reader_settings_border, R.layout.include_reader_settings_color});

        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.llHeader, 6);
        sViewsWithIds.put(R.id.separator, 7);
    }

    private long mDirtyFlags = -1;

    public ReaderSettingsBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }

    private ReaderSettingsBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The bindings array fills the base fields by slot: 0 content, 6 header, 4 border, 5
        // color, 3 font size, 7 separator, 2 bottom divider and 1 top divider. The 5 passed here
        // is the count of observer slots 0 to 4 that onFieldChange handles, distinct from the 8
        // mapped views.
        super(bindingComponent, root, 5, (LinearLayout) bindings[0], (LinearLayout) bindings[6], (AbstractReaderButtonsBinding) bindings[4], (ColorSettingsBindingBase) bindings[5], (TwoButtonSettingsBindingBase) bindings[3], (View) bindings[7], (View) bindings[2], (View) bindings[1]);

        // Only views located by binding tag have their tag cleared; the header and separator were
        // located through sViewsWithIds.
        this.content.setTag(null);
        this.bottomDivider.setTag(null);
        this.topDivider.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Every mask in executeBindings includes 0x40, so this single bit selects all blocks.
            mDirtyFlags = 0x40;
        }
        fontSizeSection.invalidateAll();
        borderSection.invalidateAll();
        colorSection.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (fontSizeSection.hasPendingBindings()) {
            return true;
        }
        if (borderSection.hasPendingBindings()) {
            return true;
        }
        if (colorSection.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;

        // Returns false for ids this layout does not declare.
        if (BR.themeVM == variableId) {
            setDocument((ThemeViewModel) variable);
        }
        else if (BR.readerVM == variableId) {
            setSettings((TeaReader) variable);
        }
        else {
            variableSet = false;
        }

        return variableSet;
    }

    @Override
    public void setDocument(ThemeViewModel Document) {
        // Slot 2 observes the theme; its BR._all changes set 0x4, the same bit this setter raises.
        updateRegistration(2, Document);
        super.document = Document;
        synchronized (this) {
            mDirtyFlags |= 4;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }

    @Override
    public void setSettings(TeaReader Settings) {
        // Slot 3 observes the settings, so a later BR.epub change on the same object re-reads the
        // flag without this setter being called again.
        updateRegistration(3, Settings);
        super.settings = Settings;
        synchronized (this) {
            mDirtyFlags |= 8;
        }
        notifyPropertyChanged(BR.readerVM);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onChangeBorderSection((AbstractReaderButtonsBinding) object, fieldId);

            case 1:
                return onChangeColorSection((ColorSettingsBindingBase) object, fieldId);

            case 2:
                return onChangeDocument((ThemeViewModel) object, fieldId);

            case 3:
                return onChangeSettings((TeaReader) object, fieldId);

            case 4:
                return onChangeFontSizeSection((TwoButtonSettingsBindingBase) object, fieldId);
        }

        return false;
    }

    private boolean onChangeBorderSection(AbstractReaderButtonsBinding BorderReaderSettingsSectionModel, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x1;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeColorSection(ColorSettingsBindingBase ViewModelTeaColorSettingsSetting, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x2;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeDocument(ThemeViewModel Document, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x4;
            }
            return true;
        }
        return false;
    }

    /**
     * A whole-object change sets 0x8, which also resends the settings to the sections. BR.epub
     * sets 0x20, which only refreshes the dividers.
     */
    private boolean onChangeSettings(TeaReader Settings, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x8;
            }
            return true;
        }
        else if (fieldId == BR.epub) {
            synchronized (this) {
                mDirtyFlags |= 0x20;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeFontSizeSection(TwoButtonSettingsBindingBase FontSizeSectionModel, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x10;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;

        // The flags are copied and cleared under the lock, so changes made during binding produce
        // a new pass instead of being lost.
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }

        int epubViewGoneContent = 0;
        boolean epubSettings = false;
        ThemeViewModel document = this.document;
        TeaReader settings = this.settings;

        // Runs on a full rebind, a new settings object or field BR.epub. Null settings count as not
        // epub, so both dividers are hidden.
        if ((dirtyFlags & 0x68L) != 0) {

            if (settings != null) {
                // read settings.epub
                epubSettings = settings.isEpub();
            }
            if ((dirtyFlags & 0x68L) != 0) {
                if (epubSettings) {
                    dirtyFlags |= 0x100L;
                }
                else {
                    dirtyFlags |= 0x80L;
                }
            }


            // read settings.epub ? View.VISIBLE : View.GONE
            epubViewGoneContent = epubSettings ? View.VISIBLE : View.GONE;
        }
            // With mask 0x48, the settings object reaches the three sections on a full rebind or
            // when it is replaced, but not on an epub-only change.
            if ((dirtyFlags & 0x48L) != 0) {
                // api target 1

                this.borderSection.setPageInfo(settings);
                this.colorSection.setDetails(settings);
                this.fontSizeSection.setDetails(settings);
            }
            // With mask 0x44, the theme model is handled the same way: it is sent on a full rebind
            // or when replaced.
            if ((dirtyFlags & 0x44L) != 0) {
                // api target 1

                this.borderSection.setItem(document);
                this.colorSection.setSettings(document);
                this.fontSizeSection.setSettings(document);
            }
            // Example: a settings object whose isEpub() returns true sets VISIBLE on both
            // dividers. False or null settings set GONE, which also removes their space from the
            // layout.
            if ((dirtyFlags & 0x68L) != 0) {
                // api target 1

                this.bottomDivider.setVisibility(epubViewGoneContent);
                this.topDivider.setVisibility(epubViewGoneContent);
            }
        // Runs each section's pending bindings after the values above were set: font size first,
        // then border, then color.
        executeBindingsOn(fontSizeSection);
        executeBindingsOn(borderSection);
        executeBindingsOn(colorSection);
    }
}
