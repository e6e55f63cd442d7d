/*
 * Binds a colour-scheme row of three circle buttons and a label to a theme view model and a
 * TeaReader. The setters and onFieldChange only OR bits into mDirtyFlags and request a rebind.
 * executeBindings takes and zeroes those bits under the lock and refreshes only the views they
 * reach. A click goes through a numbered ViewClickListener to onItemClick, which writes WHITE,
 * BLACK or SEPIA to the TeaReader. The selection shows on the button backgrounds as a circle
 * drawable plus a background tint, and the tint is applied only on API 21 and later. Slots 0, 1
 * and 2 observe the view model, its primaryColor and the TeaReader.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.adapters.Converters;

import android.databinding.DataBindingComponent;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norveren.care_android_sdk.Care_Book;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.listeners.ViewClickListener;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.reader.items.TeaReader;

/**
 * Binds the colour-scheme row. The buttons set WHITE, BLACK or SEPIA on the details. The selected
 * button gets the active circle and the primary colour tint, and sepia is offered only for EPUB.
 * Dirty bits: 0x1 settings, 0x2 primary colour, 0x4 details replaced, 0x8, 0x10 and 0x20 details
 * fields BR.colorAsString, BR.color and BR.epub, and 0x40 full rebind.
 */
public class ColorSettingsBinding extends
        ColorSettingsBindingBase implements
        ViewClickListener.ClickHandler {

    // no included layouts and no extra views with ids
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    /**
     * Root LinearLayout at slot 0. It is never hidden here; only the sepia button depends on EPUB
     * content.
     */
    private final LinearLayout mContainer;
    /**
     * Label at slot 1, drawn in the primary colour and showing the TeaReader's colour scheme
     * label, or empty text when that label is null.
     */
    private final TextView mLabel;
    /**
     * Click numbers 2, 3 and 1 map in onItemClick to BLACK, SEPIA and WHITE. Each listener is
     * attached to the button of the same name on a full rebind.
     */
    private final View.OnClickListener blackListener;
    private final View.OnClickListener sepiaListener;
    private final View.OnClickListener whiteListener;
    /**
     * Pending bits, guarded by synchronized(this). The constructor's invalidateAll replaces -1
     * with 0x40, and executeBindings zeroes the field.
     */
    private long mDirtyFlags = -1;

    public ColorSettingsBinding(DataBindingComponent bindingComponent, View view) {
        // mapBindings gathers the 5 tagged views: index 0 is the container, 1 the label and 2 to 4
        // the buttons.
        this(bindingComponent, view, mapBindings(bindingComponent, view, 5,
                sIncludes, sViewsWithIds));
    }

    private ColorSettingsBinding(DataBindingComponent bindingComponent, View view,
            Object[] bindings) {
        // Following ColorSettingsBindingBase's parameter order, slot 3 becomes blackButton, slot 4
        // sepiaButton and slot 2 whiteButton. The 3 is the count of observed local fields.
        super(bindingComponent, view, 3, (ImageButton) bindings[3],
                (ImageButton) bindings[4], (ImageButton) bindings[2]);
        blackButton.setTag(null);
        sepiaButton.setTag(null);
        whiteButton.setTag(null);
        mContainer = (LinearLayout) bindings[0];
        mContainer.setTag(null);
        mLabel = (TextView) bindings[1];
        mLabel.setTag(null);
        // Tags the root view with this binding so the framework can find the binding from the
        // view.
        setRootTag(view);
        this.blackListener = new ViewClickListener(this, 2);
        this.sepiaListener = new ViewClickListener(this, 3);
        this.whiteListener = new ViewClickListener(this, 1);
        // Runs after the listeners exist, so the first pass both attaches them and fills every
        // view.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x40 alone is in every input mask executeBindings tests (0x43, 0x4c, 0x54, 0x57,
            // 0x64, 0x7f), so earlier bits add nothing and are overwritten.
            mDirtyFlags = 64;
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
        // Any other variable id returns false; a value of the wrong type fails the cast.
        switch (variableId) {
        case BR.themeVM:
            setSettings((ThemeViewModel) variable);
            return true;
        case BR.readerVM:
            setDetails((TeaReader) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setSettings(ThemeViewModel Settings) {
        // Moves the slot 0 listener from the previous view model to the new one.
        updateRegistration(0, Settings);
        this.mSettings = Settings;
        synchronized (this) {
            // 0x1 is in masks 0x43 and 0x57, so the label colour, the slot 1 registration and the
            // background tints are redone.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }

    @Override
    public void setDetails(TeaReader Details) {
        updateRegistration(2, Details);
        this.mDetails = Details;
        synchronized (this) {
            // 0x4 is in masks 0x4c, 0x54, 0x57 and 0x64, so a new TeaReader refreshes the label
            // text, circles, tints and sepia visibility.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.readerVM);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object,
            int fieldId) {
        // The ids are the slots given to updateRegistration; true tells the framework a rebind is
        // needed.
        switch (localFieldId) {
        case 0:
            return onChangeSettings((ThemeViewModel) object, fieldId);
        case 1:
            return onChangeObservable((ObservableInt) object,
                    fieldId);
        case 2:
            return onChangeDetails((TeaReader) object, fieldId);
        }
        return false;
    }

    private boolean onChangeSettings(ThemeViewModel Settings, int fieldId) {
        // BR._all is sent when the whole object changed.
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        // Specific view model fields are ignored, because primaryColor has its own slot.
        return false;
    }

    private boolean onChangeObservable(
            ObservableInt Observable, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                // An ObservableInt reports changes as BR._all. Bit 0x2 redoes the label colour and
                // the three background tints, but not the circle drawables.
                mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeDetails(TeaReader Details, int fieldId) {
        // Field BR.colorAsString drives the label (0x8), field BR.color the colour scheme (0x10)
        // and field BR.epub the EPUB flag (0x20). Other ids change nothing here.
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x4L;
            }
            return true;
        } else if (fieldId == BR.colorAsString) {
            synchronized (this) {
                mDirtyFlags |= 0x8L;
            }
            return true;
        } else if (fieldId == BR.color) {
            synchronized (this) {
                mDirtyFlags |= 0x10L;
            }
            return true;
        } else if (fieldId == BR.epub) {
            synchronized (this) {
                mDirtyFlags |= 0x20L;
            }
            return true;
        }
        // Unknown field ids schedule nothing.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The bits are copied and zeroed under the lock, so changes arriving during the pass stay
        // in mDirtyFlags for the next one.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        ThemeViewModel settings = this.mSettings;
        TeaReader details = this.mDetails;
        ObservableInt SettingsPrimaryColor = null;
        int SettingsPrimaryColorGet = 0;
        // 0x43 means the view model, its colour or a full rebind. Re-registering slot 1 keeps the
        // observed ObservableInt the one the current view model holds. With no view model or no
        // colour the value stays 0, which is transparent as an ARGB int.
        if ((dirtyFlags
                & 0x43) != 0) {
            if (settings != null) {
                SettingsPrimaryColor = settings.primaryColor;
            }

            updateRegistration(1, SettingsPrimaryColor);
            if (SettingsPrimaryColor != null) {
                SettingsPrimaryColorGet = SettingsPrimaryColor.get();
            }
        }
        // Defaults hold when a block is skipped; each view is set only under the mask that
        // computes its value.
        boolean DetailsIsEpub = false;
        String DetailsColorSchemeLabel = null;
        boolean DetailsColorSchemeLabelEmpty = false;
        Care_Book.Color DetailsColorScheme = null;
        boolean DetailsColorSchemeEqualsColorWHITE = false;
        boolean DetailsColorSchemeEqualsColorBLACK = false;
        boolean DetailsColorSchemeEqualsColorSEPIA = false;
        Drawable blackButtonAndroidDrawableIcSettingsColorCircleAndroidDrawableIcSettingsColorCircleAndroidDrawableIcSettingsColorCircleActiveDetailsColorSchemeEqualsColorBLACKDetailsColorSchemeEqualsColorBLACKBlackButtonAndroidDrawableIcSettingsColorCircle = null;
        Drawable sepiaButtonAndroidDrawableIcSettingsColorCircleAndroidDrawableIcSettingsColorCircleAndroidDrawableIcSettingsColorCircleActiveDetailsColorSchemeEqualsColorSEPIADetailsColorSchemeEqualsColorSEPIASepiaButtonAndroidDrawableIcSettingsColorCircle = null;
        Drawable whiteButtonAndroidDrawableIcSettingsColorCircleAndroidDrawableIcSettingsColorCircleAndroidDrawableIcSettingsColorCircleActiveDetailsColorSchemeEqualsColorWHITEDetailsColorSchemeEqualsColorWHITEWhiteButtonAndroidDrawableIcSettingsColorCircle = null;
        int blackButtonTextView = 0;
        int sepiaButtonTextView = 0;
        int whiteButtonTextView = 0;
        if ((dirtyFlags
                & 0x7f) != 0) {
            // Mask 0x64 covers BR.epub, a new TeaReader or a full rebind. With no TeaReader the
            // flag is false and the sepia button is hidden.
            if ((dirtyFlags
                    & 0x64) != 0) {
                DetailsIsEpub = ((details) != null) ? (details
                        .isEpub())
                        : false;
                if ((dirtyFlags
                        & 0x64) != 0) {
                    dirtyFlags |=
                            ((DetailsIsEpub) ? (0x10000L)
                                    : (0x8000L));
                }
            }
            // Mask 0x4c covers BR.colorAsString, a new TeaReader or a full rebind. A null label is
            // turned into empty text below.
            if ((dirtyFlags
                    & 0x4c) != 0) {
                DetailsColorSchemeLabel = ((details) != null) ? details
                        .getColorSchemeLabel() : null;
                DetailsColorSchemeLabelEmpty = (DetailsColorSchemeLabel) == (null);
                if ((dirtyFlags
                        & 0x4c) != 0) {
                    dirtyFlags |=
                            ((DetailsColorSchemeLabelEmpty) ? (0x400L)
                                    : (0x200L));
                }
            }
            // Mask 0x57 includes 0x1 and 0x2 because the tints need both the scheme and the
            // primary colour. Example: only the primary colour changes (0x2). The scheme is reread
            // and the tints are redone, but the circle drawables (0x54) stay as they are.
            if ((dirtyFlags
                    & 0x57) != 0) {
                DetailsColorScheme = ((details) != null) ? details
                        .getColorScheme() : null;
                // A null scheme, as with no TeaReader, leaves all three tests false, so every
                // button gets the plain circle and the grey tint.
                DetailsColorSchemeEqualsColorWHITE = (DetailsColorScheme) == (Care_Book.Color.WHITE);
                DetailsColorSchemeEqualsColorBLACK = (DetailsColorScheme) == (Care_Book.Color.BLACK);
                DetailsColorSchemeEqualsColorSEPIA = (DetailsColorScheme) == (Care_Book.Color.SEPIA);
                // Each colour gets one bit pair for its drawable choice (mask 0x54) and one for
                // its tint choice (mask 0x57). Only the tint-selected bits 0x40000, 0x100000 and
                // 0x100 are read later.
                if ((dirtyFlags
                        & 0x54) != 0) {
                    dirtyFlags |=
                            ((DetailsColorSchemeEqualsColorWHITE) ? (0x1000L)
                                    : (0x800L));
                }
                if ((dirtyFlags
                        & 0x57) != 0) {
                    dirtyFlags |=
                            ((DetailsColorSchemeEqualsColorWHITE) ? (0x40000L)
                                    : (0x20000L));
                }
                if ((dirtyFlags
                        & 0x57) != 0) {
                    dirtyFlags |=
                            ((DetailsColorSchemeEqualsColorBLACK) ? (0x100000L)
                                    : (0x80000L));
                }
                if ((dirtyFlags
                        & 0x54) != 0) {
                    dirtyFlags |=
                            ((DetailsColorSchemeEqualsColorBLACK) ? (0x400000L)
                                    : (0x200000L));
                }
                if ((dirtyFlags
                        & 0x57) != 0) {
                    dirtyFlags |=
                            ((DetailsColorSchemeEqualsColorSEPIA) ? (0x100L)
                                    : (0x80L));
                }
                if ((dirtyFlags
                        & 0x54) != 0) {
                    dirtyFlags |=
                            ((DetailsColorSchemeEqualsColorSEPIA) ? (0x4000L)
                                    : (0x2000L));
                }
                // Mask 0x54 leaves out 0x1 and 0x2 because the circles depend only on the scheme.
                // The nulls in the else branch are never applied, since setBackground runs under
                // the same mask.
                if ((dirtyFlags
                        & 0x54) != 0) {
                    whiteButtonAndroidDrawableIcSettingsColorCircleAndroidDrawableIcSettingsColorCircleAndroidDrawableIcSettingsColorCircleActiveDetailsColorSchemeEqualsColorWHITEDetailsColorSchemeEqualsColorWHITEWhiteButtonAndroidDrawableIcSettingsColorCircle = (DetailsColorSchemeEqualsColorWHITE) ? getDrawableFromResource(
                            whiteButton,
                            R.drawable.ic_settings_color_circle_active)
                            : getDrawableFromResource(
                                    whiteButton,
                                    R.drawable.ic_settings_color_circle);
                    blackButtonAndroidDrawableIcSettingsColorCircleAndroidDrawableIcSettingsColorCircleAndroidDrawableIcSettingsColorCircleActiveDetailsColorSchemeEqualsColorBLACKDetailsColorSchemeEqualsColorBLACKBlackButtonAndroidDrawableIcSettingsColorCircle = (DetailsColorSchemeEqualsColorBLACK) ? getDrawableFromResource(
                            blackButton,
                            R.drawable.ic_settings_color_circle_active)
                            : getDrawableFromResource(
                                    blackButton,
                                    R.drawable.ic_settings_color_circle);
                    sepiaButtonAndroidDrawableIcSettingsColorCircleAndroidDrawableIcSettingsColorCircleAndroidDrawableIcSettingsColorCircleActiveDetailsColorSchemeEqualsColorSEPIADetailsColorSchemeEqualsColorSEPIASepiaButtonAndroidDrawableIcSettingsColorCircle = (DetailsColorSchemeEqualsColorSEPIA) ? getDrawableFromResource(
                            sepiaButton,
                            R.drawable.ic_settings_color_circle_active)
                            : getDrawableFromResource(
                                    sepiaButton,
                                    R.drawable.ic_settings_color_circle);
                } else {
                    blackButtonAndroidDrawableIcSettingsColorCircleAndroidDrawableIcSettingsColorCircleAndroidDrawableIcSettingsColorCircleActiveDetailsColorSchemeEqualsColorBLACKDetailsColorSchemeEqualsColorBLACKBlackButtonAndroidDrawableIcSettingsColorCircle = null;
                    sepiaButtonAndroidDrawableIcSettingsColorCircleAndroidDrawableIcSettingsColorCircleAndroidDrawableIcSettingsColorCircleActiveDetailsColorSchemeEqualsColorSEPIADetailsColorSchemeEqualsColorSEPIASepiaButtonAndroidDrawableIcSettingsColorCircle = null;
                    whiteButtonAndroidDrawableIcSettingsColorCircleAndroidDrawableIcSettingsColorCircleAndroidDrawableIcSettingsColorCircleActiveDetailsColorSchemeEqualsColorWHITEDetailsColorSchemeEqualsColorWHITEWhiteButtonAndroidDrawableIcSettingsColorCircle = null;
                }
            }
        }
        if ((dirtyFlags
                & 0x4c) != 0) {
            // A null label is shown as empty text.
            DetailsColorSchemeLabel = (DetailsColorSchemeLabelEmpty) ? ""
                    : DetailsColorSchemeLabel;
        }
        // 0x140100 covers BLACK (0x100000), WHITE (0x40000) and SEPIA (0x100) being selected, so
        // the colour is read whenever a tint uses it. Example: only field BR.color changed (0x10)
        // and the scheme is WHITE, which sets 0x40000.
        if ((dirtyFlags
                & 0x140100) != 0) {
            if (settings != null) {
                SettingsPrimaryColor = settings.primaryColor;
            }

            updateRegistration(1, SettingsPrimaryColor);
            if (SettingsPrimaryColor != null) {
                SettingsPrimaryColorGet = SettingsPrimaryColor.get();
            }
        }
        if ((dirtyFlags
                & 0x57) != 0) {
            // The selected button gets the primary colour and the others lightGrey2. Example: with
            // SEPIA selected, sepiaButton gets the primary colour and whiteButton and blackButton
            // turn grey.
            sepiaButtonTextView = (DetailsColorSchemeEqualsColorSEPIA) ? SettingsPrimaryColorGet
                    : getColorFromResource(sepiaButton, R.color.textColor_lightGrey2);
            whiteButtonTextView = (DetailsColorSchemeEqualsColorWHITE) ? SettingsPrimaryColorGet
                    : getColorFromResource(whiteButton, R.color.textColor_lightGrey2);
            blackButtonTextView = (DetailsColorSchemeEqualsColorBLACK) ? SettingsPrimaryColorGet
                    : getColorFromResource(blackButton, R.color.textColor_lightGrey2);
        }
        if ((dirtyFlags
                & 0x40) != 0) {
            // The listeners never change after construction, so they are attached only on a full
            // rebind.
            blackButton.setOnClickListener(blackListener);
            sepiaButton.setOnClickListener(sepiaListener);
            whiteButton.setOnClickListener(whiteListener);
        }
        if ((dirtyFlags
                & 0x57) != 0) {
            // setBackgroundTintList exists only from API level 21, so older devices keep the
            // untinted circles.
            if (getBuildSdkInt() >= 21) {
                blackButton
                        .setBackgroundTintList(Converters.convertColorToColorStateList(blackButtonTextView));
                sepiaButton
                        .setBackgroundTintList(Converters.convertColorToColorStateList(sepiaButtonTextView));
                whiteButton
                        .setBackgroundTintList(Converters.convertColorToColorStateList(whiteButtonTextView));
            }
        }
        if ((dirtyFlags
                & 0x54) != 0) {
            // Sets each button's background to the active circle if its colour is selected, or the
            // plain circle otherwise.
            android.databinding.adapters.ViewBindingAdapter.setBackground(
                    blackButton,
                    blackButtonAndroidDrawableIcSettingsColorCircleAndroidDrawableIcSettingsColorCircleAndroidDrawableIcSettingsColorCircleActiveDetailsColorSchemeEqualsColorBLACKDetailsColorSchemeEqualsColorBLACKBlackButtonAndroidDrawableIcSettingsColorCircle);
            android.databinding.adapters.ViewBindingAdapter.setBackground(
                    sepiaButton,
                    sepiaButtonAndroidDrawableIcSettingsColorCircleAndroidDrawableIcSettingsColorCircleAndroidDrawableIcSettingsColorCircleActiveDetailsColorSchemeEqualsColorSEPIADetailsColorSchemeEqualsColorSEPIASepiaButtonAndroidDrawableIcSettingsColorCircle);
            android.databinding.adapters.ViewBindingAdapter.setBackground(
                    whiteButton,
                    whiteButtonAndroidDrawableIcSettingsColorCircleAndroidDrawableIcSettingsColorCircleAndroidDrawableIcSettingsColorCircleActiveDetailsColorSchemeEqualsColorWHITEDetailsColorSchemeEqualsColorWHITEWhiteButtonAndroidDrawableIcSettingsColorCircle);
        }
        if ((dirtyFlags
                & 0x64) != 0) {
            // Only sepia depends on EPUB content, and GONE also removes its space from the row.
            sepiaButton
                    .setVisibility(((DetailsIsEpub) ? (View.VISIBLE)
                            : View.GONE));
        }
        if ((dirtyFlags
                & 0x43) != 0) {
            // Only under 0x43; a TeaReader change leaves the label colour as it was.
            mLabel.setTextColor(SettingsPrimaryColorGet);
        }
        if ((dirtyFlags
                & 0x4c) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(
                    mLabel, DetailsColorSchemeLabel);
        }
    }

    @Override
    public final void onItemClick(int sourceId, View view) {
        // The numbers come from the constructor: 1 is WHITE on whiteButton, 2 BLACK on blackButton
        // and 3 SEPIA on sepiaButton. With no TeaReader bound, or with any other number, nothing
        // happens. The sepia button is GONE for non-EPUB content, so it cannot be clicked then.
        switch (sourceId) {
        case 1: {
            boolean detailsNotNull = (mDetails) != (null);
            if (detailsNotNull) {
                mDetails.setColorScheme(Care_Book.Color.WHITE);
            }
            break;
        }
        case 2: {
            boolean detailsNotNull = (mDetails) != (null);
            if (detailsNotNull) {
                mDetails.setColorScheme(Care_Book.Color.BLACK);
            }
            break;
        }
        case 3: {
            boolean detailsNotNull = (mDetails) != (null);
            if (detailsNotNull) {
                mDetails.setColorScheme(Care_Book.Color.SEPIA);
            }
            break;
        }

        }
    }

}
