/*
 * Binds a row of two image buttons and a text value to a ThemeViewModel (settings) and a TeaReader
 * (details). The primary colour tints the buttons and the text. The reader's font size is
 * formatted into the text, and its epub flag shows or hides the whole row. Setters and observable
 * callbacks only OR bits into mDirtyFlags and request a rebind. executeBindings later takes and
 * clears those bits under a lock and updates only the views whose masks are hit. Clicks come back
 * through onItemClick, which raises or lowers the reader's font size.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.adapters.Converters;

import android.databinding.DataBindingComponent;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.listeners.ViewClickListener;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.reader.items.TeaReader;

public class FontSettingsBinding extends TwoButtonSettingsBindingBase implements ViewClickListener.ClickHandler {

    /**
     * Both lookup tables are null, so mapBindings returns only the tagged views and no included
     * layouts or id-only views.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    private static final SparseIntArray sViewsWithIds = null;

    /**
     * Dirty bits: 0x1 primary colour value, 0x2 settings, 0x4 details, 0x8 details field BR.epub,
     * 0x10 details field BR.fontSize, 0x20 full rebind. Starts with every bit set, and the
     * constructor narrows it to 0x20.
     */
    private long mDirtyFlags = -1L;

    /**
     * The root layout, at bindings[0]. Its visibility follows the reader's epub flag, so hiding it
     * hides both buttons too.
     */
    private final LinearLayout container;

    private final TextView fontValue;

    /**
     * Reports clicks to onItemClick with id 2, which calls increaseFontSize. It is attached to the
     * right button.
     */
    private final View.OnClickListener fontUpListener;

    /**
     * Reports clicks with id 1, which calls decreaseFontSize. It is attached to the left button.
     */
    private final View.OnClickListener fontDownListener;

    public FontSettingsBinding(DataBindingComponent bindingComponent, View root) {
        // mapBindings gathers the 4 tagged views into an array indexed 0 to 3, which the private
        // constructor casts by position.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }

    private FontSettingsBinding(DataBindingComponent bindingComponent, View root,
            Object[] bindings) {
        // The local field count of 3 sizes the observed slots handled in onFieldChange: 0 for the
        // colour holder, 1 for settings and 2 for details. Array indices 2 and 3 become the left
        // and right buttons.
        super(bindingComponent, root, 3,
                (ImageButton) bindings[2],
                (ImageButton) bindings[3]);
        this.leftButton.setTag(null);
        this.rightButton.setTag(null);
        this.container = (LinearLayout) bindings[0];
        this.container.setTag(null);
        this.fontValue = (TextView) bindings[1];
        this.fontValue.setTag(null);
        // Links this binding to its root view so it can be retrieved from that view later.
        setRootTag(root);
        // listeners
        this.fontUpListener = new ViewClickListener(this, 2);
        this.fontDownListener = new ViewClickListener(this, 1);
        // invalidate target
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // This assigns rather than ORs, so only the full-rebind bit remains. That bit alone
            // still satisfies every mask in executeBindings, since 0x23, 0x3c, 0x34, 0x2c and 0x20
            // all contain 0x20.
            mDirtyFlags = 0x20L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Any other variable id returns false, so the caller can tell it was not consumed here.
        switch (variableId) {
            case BR.themeVM :
                setSettings((ThemeViewModel) variable);
                return true;
            case BR.readerVM :
                setDetails((TeaReader) variable);
                return true;
        }
        return false;
    }

    @Override
    public void setSettings(ThemeViewModel Settings) {
        // Moves the observer on slot 1 to the new settings object, so its whole-object changes
        // arrive in onChangeAppearance.
        updateRegistration(1, Settings);
        this.mSettings = Settings;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        // Announces the variable change. The views update only when the requested rebind runs
        // executeBindings.
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }

    @Override
    public void setDetails(TeaReader Details) {
        // Moves slot 2 to the new reader, so its property changes reach onChangeFontSettings.
        updateRegistration(2, Details);
        this.mDetails = Details;
        synchronized (this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.readerVM);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot number given to updateRegistration. Each cast relies on that
        // slot only ever being registered with that type.
        switch (localFieldId) {
            case 0 :
                return onChangeAppearanceColor((ObservableInt) object, fieldId);
            case 1 :
                return onChangeAppearance((ThemeViewModel) object, fieldId);
            case 2 :
                return onChangeFontSettings((TeaReader) object, fieldId);
        }
        return false;
    }

    private boolean onChangeAppearanceColor(ObservableInt AppearanceColor, int fieldId) {
        // ObservableInt reports a set() as BR._all, so that is the only id acted on here.
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeAppearance(ThemeViewModel Appearance, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    /**
     * A whole-object change (BR._all) marks both text and visibility. Field BR.epub affects only
     * visibility (mask 0x2c). Field BR.fontSize affects only the text (mask 0x34).
     */
    private boolean onChangeFontSettings(TeaReader FontSettings, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == BR.epub) {
            synchronized (this) {
                mDirtyFlags |= 0x8L;
            }
            return true;
        }
        else if (fieldId == BR.fontSize) {
            synchronized (this) {
                mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Snapshot and clear under the lock. A bit set by another thread during this pass lands in
        // the cleared field and triggers a further rebind instead of being lost.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        int SettingsPrimaryColor = 0;
        ThemeViewModel settings = this.mSettings;
        int detailsFontSize = 0;
        TeaReader details = this.mDetails;
        java.lang.String detailsFontSizedetailsValuesRString = null;
        int fontValueVISIBLEDetailsEPUBAndroidBooleanFalse = 0;
        boolean detailsEPUB = false;

        // Mask 0x23 covers a full rebind, new settings (0x2) or a changed colour (0x1). For
        // example, calling setSettings sets 0x2, so the colour holder is reread and re-registered.
        if ((dirtyFlags & 0x23L) != 0) {



                ObservableInt SettingsPrimaryColor1 = null;
                if (settings != null) {
                    // read settings.primaryColor
                    SettingsPrimaryColor1 = settings.primaryColor;
                }


                // Re-registering slot 0 each pass keeps the listener on the colour holder of the
                // current settings. With no settings the colour stays 0.
                updateRegistration(0, SettingsPrimaryColor1);


                if (SettingsPrimaryColor1 != null) {
                    // read settings.primaryColor.get()
                    SettingsPrimaryColor = SettingsPrimaryColor1.get();
                }
        }
        // 0x3c unites the two detail-driven outputs, so details is consulted only if one of them
        // is dirty.
        if ((dirtyFlags & 0x3cL) != 0) {


                // 0x34 means a full rebind, new details or BR.fontSize. An epub-only change (0x8)
                // skips reformatting the text.
                if ((dirtyFlags & 0x34L) != 0) {


                        if (details != null) {
                            // read details.getFontSize()
                            detailsFontSize = details.getFontSize();
                        }


                        // The size is the single format argument of a string resource. For
                        // example, getFontSize() returning 14 passes 14, and with no reader bound
                        // 0 is passed.
                        detailsFontSizedetailsValuesRString = fontValue.getResources().getString(R.string.tea_reader_settings_font_value, detailsFontSize);
                }
                if ((dirtyFlags & 0x2cL) != 0) {


                        if (details != null) {
                            // read details.isEpub()
                            detailsEPUB = details.isEpub();
                        }
                    if((dirtyFlags & 0x2cL) != 0) {
                        if(detailsEPUB) {
                                dirtyFlags |= 0x80L;
                        }
                        else {
                                dirtyFlags |= 0x40L;
                        }
                    }


                        // read details.isEpub() ? View.VISIBLE : View.GONE
                        fontValueVISIBLEDetailsEPUBAndroidBooleanFalse = detailsEPUB ? View.VISIBLE : View.GONE;
                }
        }
        // Click listeners carry no data, so they are attached only on a full rebind and left alone
        // on later variable changes.
        if ((dirtyFlags & 0x20L) != 0) {








            this.leftButton.setOnClickListener(fontDownListener);
            this.rightButton.setOnClickListener(fontUpListener);
        }
        if ((dirtyFlags & 0x23L) != 0) {
            // ImageView.setImageTintList exists from API 21 on. Below that only the text colour
            // follows the theme.
            if (getBuildSdkInt() >= 21) {

                leftButton.setImageTintList(Converters.convertColorToColorStateList(SettingsPrimaryColor));
                rightButton.setImageTintList(Converters.convertColorToColorStateList(SettingsPrimaryColor));
            }
                this.fontValue.setTextColor(SettingsPrimaryColor);
        }
        if ((dirtyFlags & 0x2cL) != 0) {








            // A reader whose isEpub() is false, or no reader at all, gives View.GONE and hides the
            // whole row.
            this.container.setVisibility(fontValueVISIBLEDetailsEPUBAndroidBooleanFalse);
        }
        if ((dirtyFlags & 0x34L) != 0) {








            TextViewBindingAdapter.setText(this.fontValue, detailsFontSizedetailsValuesRString);
        }
    }

    @Override
    public final void onItemClick(int BUTTONID, View view) {
        // The ids match those given to the two ViewClickListener instances in the constructor. Any
        // other id is ignored.
        switch(BUTTONID) {
            case 2: {
                TeaReader details = this.mDetails;

                // With no reader bound, a click changes nothing.
                boolean detailsNotNull = details != null;
	        if(detailsNotNull) {
                        details.increaseFontSize();
	        }
            break;
            }
            case 1: {
                TeaReader details = this.mDetails;

                boolean detailsNotNull = details != null;
	        if(detailsNotNull) {
                        details.decreaseFontSize();
	        }
            break;
            }
        }
    }
}
