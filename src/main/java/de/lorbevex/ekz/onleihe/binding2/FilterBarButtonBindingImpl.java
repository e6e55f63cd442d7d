/*
 * Keeps a filter bar button in step with a FilterCollection, a ThemeViewModel and a click
 * listener. Setters and observable callbacks only OR bits into mDirtyFlags under a lock and
 * request a rebind. executeBindings() later takes and clears the bits in one step and rewrites
 * only the view properties whose masks match. The button text and paddings come from the
 * collection's item count, and the text color from the view model's tabColorStates field. The
 * listener goes to both the root and the text view.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.content.res.ColorStateList;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.view.OnleiheCustomFontTextView;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.facets.FilterCollection;

/**
 * mDirtyFlags bits are 1 tabColorStates, 2 view model, 4 filter collection, 8 click listener, 16
 * filter field BR.filterCount, and 32 full rebind. Bits 64 to 2048 are set only inside
 * executeBindings() for the empty or non-empty count.
 */
public class FilterBarButtonBindingImpl extends FilterBarButtonBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    /**
     * Root FrameLayout from bindings[0]; it also receives the click listener.
     */
    private final FrameLayout rootLayout;
    /**
     * Text view from bindings[1]; it receives the title, paddings, text color and tint.
     */
    private final OnleiheCustomFontTextView buttonText;
    /**
     * Pending change bits, read and written only while holding this object's lock.
     */
    private long mDirtyFlags;

    public FilterBarButtonBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root) {
        // mapBindings collects the two bound views into the array the private constructor reads: 0
        // for the root FrameLayout, 1 for the text view.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }

    private FilterBarButtonBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Three observable slots: 0 for the tabColorStates field, 1 for the view model, 2 for the
        // filter collection.
        super(bindingComponent, root, 3);
        // -1 marks every bit until invalidateAll() below replaces them with 32.
        this.mDirtyFlags = -1L;
        this.rootLayout = (FrameLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.buttonText = (OnleiheCustomFontTextView) bindings[1];
        this.buttonText.setTag(null);
        // Stores this binding on the root view, so the binding can be found from that view later.
        setRootTag(root);
        this.invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Bit 32 is in every mask in executeBindings() (35, 52, 40), so replacing pending bits loses
            // nothing.
            this.mDirtyFlags = 32L;
        }

        this.requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Any set bit means executeBindings() still has work to apply.
            return this.mDirtyFlags != 0L;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // BR.themeVM selects the view model and BR.viewModel the filter collection. Any other id
        // returns false and leaves the variable unset.
        if (BR.themeVM == variableId) {
            this.setViewModel((ThemeViewModel) variable);
        } else if (BR.viewModel == variableId) {
            this.setFilterItem((FilterCollection) variable);
        } else {
            if (BR.showFiltersListener != variableId) {
                return false;
            }

            this.setClickListener((View.OnClickListener) variable);
        }

        return true;
    }

    public void setViewModel(ThemeViewModel viewModel) {
        // Moves observable slot 1 to the new view model, so changes on the previous one stop
        // marking this binding dirty.
        this.updateRegistration(1, viewModel);
        this.viewModel = viewModel;
        synchronized (this) {
            this.mDirtyFlags |= 2L;
        }

        this.notifyPropertyChanged(BR.themeVM);
        // Only schedules the update; the views change when executeBindings() runs.
        super.requestRebind();
    }

    public void setFilterItem(FilterCollection filterItem) {
        // Slot 2 now follows this collection, so its BR.filterCount notifications reach
        // onChangeFilterItem.
        this.updateRegistration(2, filterItem);
        this.filterItem = filterItem;
        synchronized (this) {
            this.mDirtyFlags |= 4L;
        }

        this.notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    public void setClickListener(View.OnClickListener clickListener) {
        // The listener is not registered in a slot, so only this setter sets bit 8.
        this.clickListener = clickListener;
        synchronized (this) {
            this.mDirtyFlags |= 8L;
        }

        this.notifyPropertyChanged(BR.showFiltersListener);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Dispatches by observable slot as numbered in the constructor. A true result means a bit
        // was set and a rebind is wanted.
        switch (localFieldId) {
            case 0:
                return this.onChangeTextColor((android.databinding.ObservableField) object, fieldId);
            case 1:
                return this.onChangeViewModel((ThemeViewModel) object, fieldId);
            case 2:
                return this.onChangeFilterItem((FilterCollection) object, fieldId);
            default:
                return false;
        }
    }

    private boolean onChangeTextColor(android.databinding.ObservableField<ColorStateList> textColor, int fieldId) {
        // The field reports its changes with BR._all, and any other id leaves the flags unchanged.
        if (fieldId == BR._all) {
            synchronized (this) {
                this.mDirtyFlags |= 1L;
                return true;
            }
        } else {
            return false;
        }
    }

    private boolean onChangeViewModel(ThemeViewModel viewModel, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                this.mDirtyFlags |= 2L;
                return true;
            }
        } else {
            return false;
        }
    }

    private boolean onChangeFilterItem(FilterCollection filterItem, int fieldId) {
        // Field BR.filterCount sets bit 16, which feeds only the count-based text and margins in
        // executeBindings().
        if (fieldId == BR._all) {
            synchronized (this) {
                this.mDirtyFlags |= 4L;
                return true;
            }
        } else if (fieldId == BR.filterCount) {
            synchronized (this) {
                this.mDirtyFlags |= 16L;
                return true;
            }
        } else {
            return false;
        }
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // Taking and clearing the flags together means a change that arrives during the pass sets
        // fresh bits for the next pass.
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }

        ThemeViewModel viewModel = this.viewModel;
        FilterCollection filterItem = this.filterItem;
        View.OnClickListener view = null;
        ColorStateList colorStateListFromTextColor;
        // 35 = 32|2|1: a full rebind, a new view model, or a change inside tabColorStates.
        if ((dirtyFlags & 35L) != 0L) {
            android.databinding.ObservableField<ColorStateList> viewModelTabColorStates;
            if (viewModel != null) {
                viewModelTabColorStates = viewModel.tabColorStates;
            } else {
                viewModelTabColorStates = null;
            }

            // Re-points slot 0 at the current view model's field, or releases it when there is no
            // model, so later color changes set bit 1.
            this.updateRegistration(0, viewModelTabColorStates);
            if (viewModelTabColorStates != null) {
                colorStateListFromTextColor = viewModelTabColorStates.get();
            } else {
                colorStateListFromTextColor = null;
            }
        } else {
            colorStateListFromTextColor = null;
        }

        int filterItemElementCount;
        boolean filterItemElementCountJavaLangObject0;
        float marginBlue;
        float marginBlueRed;
        // 52 = 32|16|4: a full rebind, a new collection, or a change of its count. A null
        // collection counts as zero items.
        if ((dirtyFlags & 52L) != 0L) {
            if (filterItem != null) {
                filterItemElementCount = filterItem.getItemCount();
            } else {
                filterItemElementCount = 0;
            }

            filterItemElementCountJavaLangObject0 = filterItemElementCount == 0;
            // 1024 marks a non-empty filter, whose title shows the count
            if (filterItemElementCountJavaLangObject0) {
                dirtyFlags |= 128L;
                dirtyFlags |= 512L;
                dirtyFlags |= 2048L;
            } else {
                dirtyFlags |= 64L;
                dirtyFlags |= 256L;
                dirtyFlags |= 1024L;
            }

            // Example: 3 items give an end padding of R.dimen.margin_blue, a start padding of
            // R.dimen.margin_blue_red and a title formatted with 3. 0 items give zero padding and
            // the empty title.
            marginBlue = filterItemElementCountJavaLangObject0 ? 0.0F : this.buttonText.getResources().getDimension(R.dimen.margin_blue);
            marginBlueRed = filterItemElementCountJavaLangObject0 ? 0.0F : this.buttonText.getResources().getDimension(R.dimen.margin_blue_red);
        } else {
            filterItemElementCount = 0;
            filterItemElementCountJavaLangObject0 = false;
            marginBlue = 0.0F;
            marginBlueRed = 0.0F;
        }

        String buttonTextInnerInnercontextXmlFilterBarButtonElement7text = null;
        if ((dirtyFlags & 1024L) != 0L) {
            // The count is passed as the format argument of the non-empty title.
            buttonTextInnerInnercontextXmlFilterBarButtonElement7text = this.buttonText.getResources().getString(R.string.filter_bar_button_non_empty_button_title, Integer.valueOf(filterItemElementCount));
        }

        // When 52 is not set, 1024 was not set either, so the text stays null and is not applied
        // below.
        if ((dirtyFlags & 52L) != 0L) {
            if (filterItemElementCountJavaLangObject0) {
                buttonTextInnerInnercontextXmlFilterBarButtonElement7text = this.buttonText.getResources().getString(R.string.filter_bar_button_empty_button_title);
            }
        } else {
            buttonTextInnerInnercontextXmlFilterBarButtonElement7text = null;
        }

        // 40 = 32|8: a full rebind or a new listener. A null listener is passed on unchanged.
        if ((dirtyFlags & 40L) != 0L) {
            view = this.clickListener;
        }

        if ((dirtyFlags & 40L) != 0L) {
            this.rootLayout.setOnClickListener(view);
            this.buttonText.setOnClickListener(view);
        }

        if ((dirtyFlags & 52L) != 0L) {
            // Paddings and text are written only under mask 52, the same mask under which they
            // were computed.
            android.databinding.adapters.ViewBindingAdapter.setPaddingEnd(this.buttonText, marginBlue);
            android.databinding.adapters.ViewBindingAdapter.setPaddingStart(this.buttonText, marginBlueRed);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.buttonText, buttonTextInnerInnercontextXmlFilterBarButtonElement7text);
        }

        if ((dirtyFlags & 35L) != 0L) {
            // The same color list drives both the text color and the view's tint.
            this.buttonText.setTextColor(colorStateListFromTextColor);
            this.buttonText.setViewLibTintColorList(colorStateListFromTextColor);
        }

    }
}
