/*
 * Binds one facet row. A CheckedTextView shows the facet title indented by its level, with a check
 * mark icon and text color taken from the theme; while the facet is busy a progress bar appears
 * and the text gets end padding. Tapping the row toggles the facet. Setters and change callbacks
 * set bits in mDirtyFlags; executeBindings copies and clears them, derives each value only when
 * one of its input bits is set, and writes only the affected views. The theme's primaryColor and
 * checkmarkIcon observables are subscribed inside executeBindings, so later changes to them also
 * cause a rebind.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ObservableField;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.binding.CheckedTextBindings;
import de.lorbevex.ekz.onleihe.listeners.ViewClickListener;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.facets.FacetEntryItem;

public class FacetEntryBindingImpl extends FacetEntryBinding implements ViewClickListener.ClickHandler {
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        sViewsWithIds = null;
    }

    /**
     * Dirty bits: 0x1 theme, 0x2 theme primaryColor, 0x4 theme checkmarkIcon, 0x8 facet, 0x10
     * selected, 0x20 loading, 0x40 full invalidation. Bits 0x80 to 0x4000 only mark which branch
     * was taken in the local copy.
     */
    private long mDirtyFlags = -1L;
    // views
    private final FrameLayout mboundView0;
    private final CheckedTextView mboundView1;
    // listeners
    private final android.view.View.OnClickListener mCallback11;

    public FacetEntryBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    private FacetEntryBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Four local fields: 0 theme, 1 primaryColor, 2 checkmarkIcon, 3 facet.
        super(bindingComponent, root, 4
                , (ProgressBar) bindings[2]
        );
        this.mboundView0 = (FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (CheckedTextView) bindings[1];
        this.mboundView1.setTag(null);
        this.progressBar.setTag(null);
        setRootTag(root);
        // listeners
        this.mCallback11 = new ViewClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x40 lies inside every mask in executeBindings, so a full pass follows.
            mDirtyFlags = 0x40L;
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
        boolean variableSet = true;
        if (BR.themeVM == variableId) {
            setItem((ThemeViewModel) variable);
        } else if (BR.viewModel == variableId) {
            setFacet((FacetEntryItem) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setItem(final ThemeViewModel item) {
        updateRegistration(0, item);
        this.item = item;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }

    @Override
    public void setFacet(final FacetEntryItem facet) {
        // Registered as local field 3 so the facet's selected and loading changes reach
        // onChangeFacet.
        updateRegistration(3, facet);
        this.facet = facet;
        synchronized (this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onChangeItem((ThemeViewModel) object, fieldId);
            case 1:
                return onChangeLevel((ObservableInt) object, fieldId);
            case 2:
                return onChangeDrawable((ObservableField<Drawable>) object, fieldId);
            case 3:
                return onChangeFacet((FacetEntryItem) object, fieldId);
        }
        return false;
    }

    private boolean onChangeLevel(ObservableInt Level, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    mDirtyFlags |= 0x2L;
                }
                return true;
            }
        }
        return false;
    }

    private boolean onChangeItem(ThemeViewModel Item, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }

    private boolean onChangeDrawable(ObservableField<Drawable> Drawable, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    mDirtyFlags |= 0x4L;
                }
                return true;
            }
        }
        return false;
    }

    private boolean onChangeFacet(FacetEntryItem Facet, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    mDirtyFlags |= 0x8L;
                }
                return true;
            }
            case BR.selected: {
                synchronized (this) {
                    mDirtyFlags |= 0x10L;
                }
                return true;
            }
            // A loading change only needs bit 0x20, which feeds the busy and checked masks.
            case BR.loading: {
                synchronized (this) {
                    mDirtyFlags |= 0x20L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        final ThemeViewModel item = this.item;
        final FacetEntryItem facet = this.facet;

        Drawable drawableGet = null;
        // 0x45 means the theme, its checkmarkIcon, or a full invalidation. The current icon field
        // is registered as local field 2, so swapping the theme also moves the subscription.
        if ((dirtyFlags & 0x45L) != 0) {
            final ObservableField<Drawable> drawable = (item != null) ? item.checkmarkIcon : null;
            updateRegistration(2, drawable);
            drawableGet = (drawable != null) ? drawable.get() : null;
        }
        boolean busy = false;
        float busyPadding = 0f;
        int busyVisibility = 0;
        float levelPadding = 0f;
        String name = null;
        boolean selected = false;
        // 0x7b is every input bit except the icon's 0x4, which only affects the check mark
        // drawable.
        if ((dirtyFlags & 0x7bL) != 0) {
            // 0x68 means the facet, loading, or a full invalidation. When busy, the progress bar
            // shows and the text gets end padding of one margin to clear it; when not busy, the
            // bar is GONE and the padding is 0.
            if ((dirtyFlags & 0x68L) != 0) {
                busy = (facet != null) ? facet.isBusy() : false;
                // Dirty flag control.
                dirtyFlags |= busy
                        ? 0x1000L /* 4096 */ | 0x4000L /* 16384 */
                        : 0x800L /* 2048 */ | 0x2000L /* 8192 */;

                busyPadding = busy ?
                        mboundView1.getResources().getDimension(R.dimen.margin_violet) : 0f;
                busyVisibility = busy ?
                        android.view.View.VISIBLE : android.view.View.GONE;
            }
            if ((dirtyFlags & 0x48L) != 0) {
                // The indent grows linearly: level 2 gives twice the margin_violet dimension as
                // start padding. A null facet gives level 0 and a null title.
                final int level = (facet != null) ? facet.getLevel() : 0;
                name = (facet != null) ? facet.getTitle() : null;
                levelPadding = level * mboundView1.getResources().getDimension(R.dimen.margin_violet);
            }
            selected = (facet != null) ? facet.isSelected() : false;

            // Dirty flag control.
            if ((dirtyFlags & 0x5bL) != 0) {
                // 0x5b covers the text color inputs; a selected facet takes the branch that needs
                // the theme's primary color (0x100).
                dirtyFlags |= selected ? 0x100L /* 256 */
                        : 0x80L /* 128 */;
            }
            // Dirty flag control.
            if ((dirtyFlags & 0x78L) != 0) {
                // 0x78 covers the checked-state inputs; 0x400 marks that busy is needed to decide
                // it.
                dirtyFlags |= selected ? 0x400L /* 1024 */
                        : 0x200L /* 512 */;
            }
        }
        // Dirty flag control.
        boolean notBusy = false;
        if ((dirtyFlags & 0x400L /* 1024 */) != 0) {
            if (facet != null) {
                // busy may not have been read above, for example when only the selected bit is
                // set, so it is read again here before notBusy is derived.
                busy = facet.isBusy();
            }

            // Dirty flag control.
            if ((dirtyFlags & 0x68L) != 0) {
                dirtyFlags |= busy ? 0x1000L /* 4096 */ | 0x4000L /* 16384 */
                        : 0x800L /* 2048 */ | 0x2000L /* 8192 */;
            }
            notBusy = !busy;
        }
        // Dirty flag control.
        int primaryColorValue = 0;
        if ((dirtyFlags & 0x100L /* 256 */) != 0) {
            final ObservableInt primaryColor = (item != null) ? item.primaryColor : null;
            // Subscribes to the theme's primaryColor only while the facet is selected; a null
            // theme yields color 0.
            updateRegistration(1, primaryColor);
            primaryColorValue = (primaryColor != null) ? primaryColor.get() : 0;
        }
        // Dirty flag control.
        int textColor = 0;
        if ((dirtyFlags & 0x5bL) != 0) {
            // Selected rows take the theme's primary color, others the middle grey resource.
            textColor =
                    (selected)
                            ? primaryColorValue
                            : getColorFromResource(mboundView1, R.color.textColor_middleGrey);
        }
        // Checked only while selected and not busy.
        final boolean checked =
                ((dirtyFlags & 0x78L) != 0)
                        ? (selected)
                        ? notBusy
                        : false : false;
        if ((dirtyFlags & 0x40L /* 64 */) != 0) {
            // The callback never changes, so it is attached only on a full invalidation.
            this.mboundView0.setOnClickListener(mCallback11);
        }
        if ((dirtyFlags & 0x45L /* 69 */) != 0) {
            this.mboundView1.setCheckMarkDrawable(drawableGet);
        }
        if ((dirtyFlags & 0x78L /* 120 */) != 0) {
            CheckedTextBindings.setChecked(this.mboundView1, checked);
        }
        if ((dirtyFlags & 0x68L /* 104 */) != 0) {
            // Padding and progress bar visibility are updated together, so the text leaves room
            // exactly when the bar is visible.
            android.databinding.adapters.ViewBindingAdapter.setPaddingEnd(this.mboundView1, busyPadding);
            this.progressBar.setVisibility(busyVisibility);
        }
        if ((dirtyFlags & 0x48L /* 72 */) != 0) {
            // Start padding and title share mask 0x48 because both come from the facet itself.
            android.databinding.adapters.ViewBindingAdapter.setPaddingStart(this.mboundView1, levelPadding);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView1, name);
        }
        if ((dirtyFlags & 0x5bL /* 91 */) != 0) {
            this.mboundView1.setTextColor(textColor);
        }
    }

    /**
     * Clicks do nothing while no facet is bound; sourceId is not checked because only one callback
     * exists.
     */
    @Override
    public final void onItemClick(int sourceId, android.view.View view) {
        // facet != null
        final boolean hasFacet = facet != null;

        final FacetEntryItem facet = this.facet;

        if (hasFacet) {
            facet.toggle();
        }
    }
}
