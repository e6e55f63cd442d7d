/*
 * Binds a row of three image buttons and a label to a theme view model and a TeaReader so the user
 * can pick the border size. The setters and the onFieldChange callbacks only OR bits into
 * mDirtyFlags and request a rebind. executeBindings later takes and clears those bits under the
 * lock and updates only the views whose inputs changed. A click reaches onItemClick through a
 * ViewClickListener whose number selects NARROW, NORMAL or BROAD and writes it to the TeaReader.
 * If the TeaReader then reports BR.borderSize, the icons and tints follow. Local slot 0 observes
 * the view model, slot 1 its primaryColor ObservableInt and slot 2 the TeaReader.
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

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.binding.ImageBindings;
import de.lorbevex.ekz.onleihe.listeners.ViewClickListener;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.reader.items.TeaReader;

/**
 * Binds the border-size row. Three buttons set NARROW, NORMAL or BROAD on the page info. The
 * selected button gets the active icon and the primary colour tint, and the row shows only for
 * EPUB content. Dirty bits: 0x1 item, 0x2 primary colour, 0x4 page info replaced, 0x8, 0x10 and
 * 0x20 page info fields BR.epub, BR.borderSizeAsString and BR.borderSize, and 0x40 full rebind.
 */
public class BoundsSettingsBinding extends
        AbstractReaderButtonsBinding implements
        ViewClickListener.ClickHandler {

    // no included layouts and no extra views with ids
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    /**
     * Root LinearLayout at mapBindings slot 0; executeBindings sets it to GONE unless the
     * TeaReader reports EPUB content.
     */
    private final LinearLayout mContainer;
    /**
     * Label at slot 1, drawn in the primary colour, showing the TeaReader's border size label or
     * empty text when that label is null.
     */
    private final TextView mLabel;
    /**
     * The three listeners carry the numbers 3, 2 and 1, which onItemClick maps to NARROW, NORMAL
     * and BROAD; executeBindings attaches them to nextButton, bookmarkButton and previousButton on
     * a full rebind.
     */
    private final View.OnClickListener smallListener;
    private final View.OnClickListener midListener;
    private final View.OnClickListener largeListener;
    /**
     * Pending bits, always read and written inside synchronized(this). The constructor's
     * invalidateAll replaces the initial -1 with 0x40, and executeBindings zeroes the field. After
     * construction only bits 0x1 to 0x40 are stored here; the higher bits exist only in
     * executeBindings's local copy.
     */
    private long mDirtyFlags = -1;

    /**
     * mapBindings collects the 5 tagged views of the layout into an array by tag index, and the
     * private constructor unpacks that array.
     */
    public BoundsSettingsBinding(DataBindingComponent bindingComponent, View view) {
        this(bindingComponent, view, mapBindings(bindingComponent, view, 5,
                sIncludes, sViewsWithIds));
    }

    private BoundsSettingsBinding(DataBindingComponent bindingComponent, View view,
            Object[] bindings) {
        // The 3 is the number of observed local fields, matching ids 0 to 2 used by
        // updateRegistration and onFieldChange.
        super(bindingComponent, view, 3, (ImageButton) bindings[2],
                (ImageButton) bindings[4], (ImageButton) bindings[3]);
        // mapBindings has already used the views' tags to find them, so the tags are cleared here.
        previousButton.setTag(null);
        nextButton.setTag(null);
        bookmarkButton.setTag(null);
        mContainer = (LinearLayout) bindings[0];
        mContainer.setTag(null);
        mLabel = (TextView) bindings[1];
        mLabel.setTag(null);
        setRootTag(view);
        this.smallListener = new ViewClickListener(this, 3);
        this.midListener = new ViewClickListener(this, 2);
        this.largeListener = new ViewClickListener(this, 1);
        // Runs after the listeners exist, so the first executeBindings sees 0x40 and both fills
        // every view and attaches the listeners.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // Assigns rather than ORs: 0x40 alone is in every input mask executeBindings tests (0x43,
        // 0x4c, 0x54, 0x64, 0x67, 0x7f), so any older bits add nothing.
        synchronized (this) {
            mDirtyFlags = 64;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Any nonzero bit means pending work, including the 0x40 left by the constructor until the
        // first executeBindings.
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Any other variable id returns false. A value of the wrong type fails the cast with a
        // ClassCastException.
        switch (variableId) {
        case BR.themeVM:
            setItem((ThemeViewModel) variable);
            return true;
        case BR.readerVM:
            setPageInfo((TeaReader) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setItem(ThemeViewModel Item) {
        // Slot 0 moves the property-change listener from the previous view model to the new one.
        updateRegistration(0, Item);
        this.item = Item;
        synchronized (this) {
            // 0x1 is in masks 0x43 and 0x67, so executeBindings rereads primaryColor, re-registers
            // slot 1, and redoes the label colour and the three tints.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }

    @Override
    public void setPageInfo(TeaReader pageInfo) {
        // Slot 2 observes the new TeaReader so that its field notifications reach onChangeDetails.
        updateRegistration(2, pageInfo);
        this.pageInfo = pageInfo;
        synchronized (this) {
            // 0x4 is in the label, EPUB, icon and size masks (0x54, 0x4c, 0x64, 0x67), so
            // replacing the TeaReader refreshes all of them.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.readerVM);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object,
            int fieldId) {
        // Each id is the slot given to updateRegistration. Returning true asks the framework for a
        // rebind; false lets it skip one.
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
        // Specific field ids return false, since primaryColor, the only part of the view model
        // read here, is observed through slot 1.
        return false;
    }

    private boolean onChangeObservable(
            ObservableInt Observable, int fieldId) {
        // An ObservableInt reports a new value as BR._all. Bit 0x2 then redoes the label colour
        // and the three tints, but not the icons.
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeDetails(TeaReader Details, int fieldId) {
        // Each page info field has its own bit, so a change touches only the views that depend on
        // it. Field BR.epub (the EPUB flag) drives visibility, BR.borderSizeAsString drives the
        // label and BR.borderSize (the border size) drives icons and tints.
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x4L;
            }
            return true;
        } else if (fieldId == BR.epub) {
            synchronized (this) {
                mDirtyFlags |= 0x8L;
            }
            return true;
        } else if (fieldId == BR.borderSizeAsString) {
            synchronized (this) {
                mDirtyFlags |= 0x10L;
            }
            return true;
        } else if (fieldId == BR.borderSize) {
            synchronized (this) {
                mDirtyFlags |= 0x20L;
            }
            return true;
        }
        // Unknown field ids leave the bits as they are and schedule no rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // The bits are copied and zeroed inside the lock. A change arriving while views are
            // being set lands in mDirtyFlags and triggers a later pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        ThemeViewModel item = this.item;
        TeaReader pageInfo = this.pageInfo;
        ObservableInt primaryColorItemColor = null;
        int primaryColorItemColorGet = 0;
        // 0x43 means the view model, its colour or everything changed. updateRegistration(1, ...)
        // makes slot 1 follow whichever ObservableInt the current view model holds. With no view
        // model or no primaryColor the colour stays 0, which as an ARGB int is fully transparent.
        if ((dirtyFlags & 0x43) != 0) {
            if (item != null) {
                primaryColorItemColor = item.primaryColor;
            }

            updateRegistration(1, primaryColorItemColor);
            if (primaryColorItemColor != null) {
                primaryColorItemColorGet = primaryColorItemColor.get();
            }
        }
        // Locals keep these defaults when their block is skipped; each is written to a view only
        // under the mask that computed it.
        String PageInfoBorderSizeLabel = null;
        boolean PageInfoBorderSizeLabelEmpty = false;
        boolean PageInfoIsEpub = false;
        TeaReader.BorderSize PageInfoBorderSize = null;
        boolean PageInfoBorderSizeEqualsBorderSizeNARROWBorderSizeNARROW = false;
        boolean PageInfoBorderSizeEqualsBorderSizeBROAD = false;
        boolean PageInfoBorderSizeEqualsBorderSizeNORMAL = false;
        Drawable nextButtonAndroidDrawableIcSettingsBoundsSmallAndroidDrawableIcSettingsBoundsSmallAndroidDrawableIcSettingsBoundsSmallActivePageInfoBorderSizeEqualsBorderSizeNARROWBorderSizeNARROWPageInfoBorderSizeEqualsBorderSizeNARROWBorderSizeNARROWNextButtonAndroidDrawableIcSettingsBoundsSmall = null;
        Drawable previousButtonAndroidDrawableIcSettingsBoundsLargeAndroidDrawableIcSettingsBoundsLargePreviousButtonAndroidDrawableIcSettingsBoundsLargeActiveAndroidDrawableIcSettingsBoundsLargePageInfoBorderSizeEqualsBorderSizeBROADBorderSizeBROADPageInfoBorderSizeEqualsBorderSizeBROADBorderSizeBROADPreviousButtonAndroidDrawableIcSettingsBoundsLarge = null;
        Drawable bookmarkButtonAndroidDrawableIcSettingsBoundsMidAndroidDrawableIcSettingsBoundsMidAndroidDrawableIcSettingsBoundsMidActivePageInfoBorderSizeEqualsBorderSizeNORMALBorderSizeNORMALPageInfoBorderSizeEqualsBorderSizeNORMALBorderSizeNORMALBookmarkButtonAndroidDrawableIcSettingsBoundsMid = null;
        int nextButtonTextViewColor = 0;
        int previousButtonTextViewColor = 0;
        int bookmarkButtonTextViewColor = 0;
        if ((dirtyFlags
                & 0x7f) != 0) {
            // Mask 0x54 covers a new TeaReader, its BR.borderSizeAsString field or a full rebind.
            // With no TeaReader the label is null, and it is shown as empty text below.
            if ((dirtyFlags
                    & 0x54) != 0) {
                PageInfoBorderSizeLabel = ((pageInfo) != null) ? pageInfo
                        .getBorderSizeLabel() : null;
                PageInfoBorderSizeLabelEmpty = (PageInfoBorderSizeLabel) == (null);
                if ((dirtyFlags
                        & 0x54) != 0) {
                    // Bits such as 0x4000 and 0x2000 record in the local copy which branch of a
                    // choice was taken.
                    dirtyFlags |=
                            ((PageInfoBorderSizeLabelEmpty) ? (0x4000L)
                                    : (0x2000L));
                }
            }
            if ((dirtyFlags
                    & 0x4c) != 0) {
                // Mask 0x4c covers BR.epub, a new TeaReader or a full rebind. With no TeaReader
                // the flag is false, so the whole row is hidden.
                PageInfoIsEpub = ((pageInfo) != null) ? pageInfo
                        .isEpub() : false;
                if ((dirtyFlags
                        & 0x4c) != 0) {
                    dirtyFlags |=
                            ((PageInfoIsEpub) ? (0x400000L)
                                    : (0x200000L));
                }
            }
            // Mask 0x67 also includes 0x1 and 0x2 because the tints need both the size and the
            // primary colour. Example: only the colour changes (0x2). The size is reread and the
            // tints are redone, while the icons (0x64) and the label text (0x54) are left alone.
            if ((dirtyFlags
                    & 0x67) != 0) {
                PageInfoBorderSize = ((pageInfo) != null) ? pageInfo
                        .getBorderSize() : null;
                // A null size, as with no TeaReader, makes all three tests false, so every button
                // gets the plain icon and the grey tint.
                PageInfoBorderSizeEqualsBorderSizeNARROWBorderSizeNARROW = (PageInfoBorderSize) == (TeaReader.BorderSize.NARROW);
                PageInfoBorderSizeEqualsBorderSizeBROAD = (PageInfoBorderSize) == (TeaReader.BorderSize.BROAD);
                PageInfoBorderSizeEqualsBorderSizeNORMAL = (PageInfoBorderSize) == (TeaReader.BorderSize.NORMAL);
                // Each size gets one bit pair for its icon choice (mask 0x64) and one for its tint
                // choice (mask 0x67). Only the tint-selected bits 0x1000, 0x10000 and 0x100000 are
                // tested later.
                if ((dirtyFlags
                        & 0x64) != 0) {
                    dirtyFlags |=
                            ((PageInfoBorderSizeEqualsBorderSizeNARROWBorderSizeNARROW) ? (0x400L)
                                    : (0x200L));
                }
                if ((dirtyFlags
                        & 0x67) != 0) {
                    dirtyFlags |=
                            ((PageInfoBorderSizeEqualsBorderSizeNARROWBorderSizeNARROW) ? (0x10000L)
                                    : (0x8000L));
                }
                if ((dirtyFlags
                        & 0x64) != 0) {
                    dirtyFlags |=
                            ((PageInfoBorderSizeEqualsBorderSizeBROAD) ? (0x100L)
                                    : (0x80L));
                }
                if ((dirtyFlags
                        & 0x67) != 0) {
                    dirtyFlags |=
                            ((PageInfoBorderSizeEqualsBorderSizeBROAD) ? (0x100000L)
                                    : (0x80000L));
                }
                if ((dirtyFlags
                        & 0x67) != 0) {
                    dirtyFlags |=
                            ((PageInfoBorderSizeEqualsBorderSizeNORMAL) ? (0x1000L)
                                    : (0x800L));
                }
                if ((dirtyFlags
                        & 0x64) != 0) {
                    dirtyFlags |=
                            ((PageInfoBorderSizeEqualsBorderSizeNORMAL) ? (0x40000L)
                                    : (0x20000L));
                }
                // Mask 0x64 leaves out 0x1 and 0x2 because the icons depend only on the size. The
                // nulls in the else branches are never applied, because the icons are set only
                // under the same 0x64 mask.
                if ((dirtyFlags
                        & 0x64) != 0) {
                    nextButtonAndroidDrawableIcSettingsBoundsSmallAndroidDrawableIcSettingsBoundsSmallAndroidDrawableIcSettingsBoundsSmallActivePageInfoBorderSizeEqualsBorderSizeNARROWBorderSizeNARROWPageInfoBorderSizeEqualsBorderSizeNARROWBorderSizeNARROWNextButtonAndroidDrawableIcSettingsBoundsSmall = (PageInfoBorderSizeEqualsBorderSizeNARROWBorderSizeNARROW) ? getDrawableFromResource(
                            nextButton,
                            R.drawable.ic_settings_bounds_small_active)
                            : getDrawableFromResource(
                                    nextButton,
                                    R.drawable.ic_settings_bounds_small);
                } else {
                    nextButtonAndroidDrawableIcSettingsBoundsSmallAndroidDrawableIcSettingsBoundsSmallAndroidDrawableIcSettingsBoundsSmallActivePageInfoBorderSizeEqualsBorderSizeNARROWBorderSizeNARROWPageInfoBorderSizeEqualsBorderSizeNARROWBorderSizeNARROWNextButtonAndroidDrawableIcSettingsBoundsSmall = null;
                }
                if ((dirtyFlags
                        & 0x64) != 0) {
                    previousButtonAndroidDrawableIcSettingsBoundsLargeAndroidDrawableIcSettingsBoundsLargePreviousButtonAndroidDrawableIcSettingsBoundsLargeActiveAndroidDrawableIcSettingsBoundsLargePageInfoBorderSizeEqualsBorderSizeBROADBorderSizeBROADPageInfoBorderSizeEqualsBorderSizeBROADBorderSizeBROADPreviousButtonAndroidDrawableIcSettingsBoundsLarge = (PageInfoBorderSizeEqualsBorderSizeBROAD) ? getDrawableFromResource(
                            previousButton,
                            R.drawable.ic_settings_bounds_large_active)
                            : getDrawableFromResource(
                                    previousButton,
                                    R.drawable.ic_settings_bounds_large);
                } else {
                    previousButtonAndroidDrawableIcSettingsBoundsLargeAndroidDrawableIcSettingsBoundsLargePreviousButtonAndroidDrawableIcSettingsBoundsLargeActiveAndroidDrawableIcSettingsBoundsLargePageInfoBorderSizeEqualsBorderSizeBROADBorderSizeBROADPageInfoBorderSizeEqualsBorderSizeBROADBorderSizeBROADPreviousButtonAndroidDrawableIcSettingsBoundsLarge = null;
                }
                if ((dirtyFlags
                        & 0x64) != 0) {
                    bookmarkButtonAndroidDrawableIcSettingsBoundsMidAndroidDrawableIcSettingsBoundsMidAndroidDrawableIcSettingsBoundsMidActivePageInfoBorderSizeEqualsBorderSizeNORMALBorderSizeNORMALPageInfoBorderSizeEqualsBorderSizeNORMALBorderSizeNORMALBookmarkButtonAndroidDrawableIcSettingsBoundsMid = (PageInfoBorderSizeEqualsBorderSizeNORMAL) ? getDrawableFromResource(
                            bookmarkButton,
                            R.drawable.ic_settings_bounds_mid_active)
                            : getDrawableFromResource(
                                    bookmarkButton,
                                    R.drawable.ic_settings_bounds_mid);
                } else {
                    bookmarkButtonAndroidDrawableIcSettingsBoundsMidAndroidDrawableIcSettingsBoundsMidAndroidDrawableIcSettingsBoundsMidActivePageInfoBorderSizeEqualsBorderSizeNORMALBorderSizeNORMALPageInfoBorderSizeEqualsBorderSizeNORMALBorderSizeNORMALBookmarkButtonAndroidDrawableIcSettingsBoundsMid = null;
                }
            }
        }
        // 0x111000 covers NORMAL (0x1000), NARROW (0x10000) and BROAD (0x100000) being selected,
        // so the colour is read whenever a tint will use it, even with 0x43 clear. Example: only
        // field BR.borderSize changed (0x20) and the size is BROAD, which sets 0x100000 above.
        if ((dirtyFlags
                & 0x111000) != 0) {
            if (item != null) {
                primaryColorItemColor = item.primaryColor;
            }

            updateRegistration(1, primaryColorItemColor);
            if (primaryColorItemColor != null) {
                primaryColorItemColorGet = primaryColorItemColor.get();
            }
        }
        if ((dirtyFlags
                & 0x54) != 0) {
            // A null label from the TeaReader is shown as empty text.
            PageInfoBorderSizeLabel = (PageInfoBorderSizeLabelEmpty) ? ""
                    : PageInfoBorderSizeLabel;
        }
        if ((dirtyFlags
                & 0x67) != 0) {
            // The selected button takes the primary colour and the others the lightGrey2 colour
            // resource. Example: size NORMAL gives bookmarkButton the primary colour and leaves
            // nextButton and previousButton grey.
            nextButtonTextViewColor = (PageInfoBorderSizeEqualsBorderSizeNARROWBorderSizeNARROW) ? primaryColorItemColorGet
                    : getColorFromResource(nextButton, R.color.textColor_lightGrey2);
            previousButtonTextViewColor = (PageInfoBorderSizeEqualsBorderSizeBROAD) ? primaryColorItemColorGet
                    : getColorFromResource(previousButton, R.color.textColor_lightGrey2);
            bookmarkButtonTextViewColor = (PageInfoBorderSizeEqualsBorderSizeNORMAL) ? primaryColorItemColorGet
                    : getColorFromResource(bookmarkButton, R.color.textColor_lightGrey2);
        }
        if ((dirtyFlags
                & 0x40) != 0) {
            // The listeners never change after construction, so they are attached only on a full
            // rebind.
            previousButton.setOnClickListener(largeListener);
            nextButton.setOnClickListener(smallListener);
            bookmarkButton.setOnClickListener(midListener);
        }
        if ((dirtyFlags
                & 0x64) != 0) {
            // previousButton, nextButton and bookmarkButton show the large, small and mid icons,
            // matching the BROAD, NARROW and NORMAL listeners attached above.
            android.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(previousButton,
                    previousButtonAndroidDrawableIcSettingsBoundsLargeAndroidDrawableIcSettingsBoundsLargePreviousButtonAndroidDrawableIcSettingsBoundsLargeActiveAndroidDrawableIcSettingsBoundsLargePageInfoBorderSizeEqualsBorderSizeBROADBorderSizeBROADPageInfoBorderSizeEqualsBorderSizeBROADBorderSizeBROADPreviousButtonAndroidDrawableIcSettingsBoundsLarge);
            android.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(nextButton,
                    nextButtonAndroidDrawableIcSettingsBoundsSmallAndroidDrawableIcSettingsBoundsSmallAndroidDrawableIcSettingsBoundsSmallActivePageInfoBorderSizeEqualsBorderSizeNARROWBorderSizeNARROWPageInfoBorderSizeEqualsBorderSizeNARROWBorderSizeNARROWNextButtonAndroidDrawableIcSettingsBoundsSmall);
            android.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(bookmarkButton,
                    bookmarkButtonAndroidDrawableIcSettingsBoundsMidAndroidDrawableIcSettingsBoundsMidAndroidDrawableIcSettingsBoundsMidActivePageInfoBorderSizeEqualsBorderSizeNORMALBorderSizeNORMALPageInfoBorderSizeEqualsBorderSizeNORMALBorderSizeNORMALBookmarkButtonAndroidDrawableIcSettingsBoundsMid);
        }
        if ((dirtyFlags
                & 0x67) != 0) {
            // Converters wraps each colour int as a single-colour ColorStateList for the tint.
            ImageBindings.setImageTint(
                    previousButton,
                    Converters.convertColorToColorStateList(
                            previousButtonTextViewColor));
            ImageBindings.setImageTint(nextButton,
                    Converters.convertColorToColorStateList(nextButtonTextViewColor));
            ImageBindings.setImageTint(bookmarkButton,
                    Converters.convertColorToColorStateList(bookmarkButtonTextViewColor));
        }
        if ((dirtyFlags
                & 0x4c) != 0) {
            // GONE rather than INVISIBLE, so a non-EPUB book gives up the row's space as well.
            mContainer.setVisibility(((PageInfoIsEpub) ? (View.VISIBLE)
                    : View.GONE));
        }
        if ((dirtyFlags
                & 0x43) != 0) {
            // Only under 0x43; when only the TeaReader changes, the label keeps its previous
            // colour.
            mLabel.setTextColor(primaryColorItemColorGet);
        }
        if ((dirtyFlags
                & 0x54) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(
                    mLabel, PageInfoBorderSizeLabel);
        }
    }

    @Override
    public final void onItemClick(int sourceId, View view) {
        // The numbers come from the constructor's listeners: 1 is BROAD on previousButton, 2
        // NORMAL on bookmarkButton and 3 NARROW on nextButton. With no TeaReader bound, or with
        // any other number, a click changes nothing.
        switch (sourceId) {
        case 1: {
            boolean pageInfoNotNull = (pageInfo) != (null);
            if (pageInfoNotNull) {
                pageInfo
                        .setBorderSize(TeaReader.BorderSize.BROAD);
            }
            break;
        }
        case 2: {
            boolean pageInfoNotNull = (pageInfo) != (null);
            if (pageInfoNotNull) {
                pageInfo
                        .setBorderSize(TeaReader.BorderSize.NORMAL);
            }
            break;
        }
        case 3: {
            boolean pageInfoNotNull = (pageInfo) != (null);
            if (pageInfoNotNull) {
                pageInfo
                        .setBorderSize(TeaReader.BorderSize.NARROW);
            }
            break;
        }

        }
    }

}
