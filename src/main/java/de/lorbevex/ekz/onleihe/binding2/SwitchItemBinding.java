/*
 * Binds a switch row: the switch shows the filter item's title and selected state, a subtitle
 * shows its summary, and the theme's primaryColor tints the thumb and colors the text when the
 * item is selected. Changes flow both ways. Observable notifications and setters OR bits into
 * mDirtyFlags for executeBindings(). After a full rebind, an InverseBindingListener pushes user
 * toggles back through setSelected. The view model is kept in the inherited field item and the
 * filter item in group, and executeBindings() reads both from there.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.binding.SwitchBindings;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.facets.FacetFilterItem;

/**
 * Binds a FacetFilterItem and a ThemeViewModel to a switch row. mDirtyFlags bits are 1
 * primaryColor, 2 view model, 4 filter item, 8 and 16 filter item fields BR.selected and BR.title,
 * and 32 full rebind. Bits 64 and above are set only inside executeBindings().
 */
public class SwitchItemBinding extends FacetGroupSwitchBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    /**
     * Root LinearLayout from bindings[0].
     */
    private final LinearLayout rootLayout;
    /**
     * Subtitle from bindings[2]; it shows the summary and is hidden when that summary is empty.
     */
    private final TextView subtitleView;
    private long mDirtyFlags;
    /**
     * Attached to switchView only on a full rebind, through
     * CompoundButtonBindingAdapter.setListeners.
     */
    private android.databinding.InverseBindingListener checkedListener;

    public SwitchItemBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // Three bound views: 0 is the root, 1 the switch and 2 the subtitle.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    private SwitchItemBinding(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Three observable slots: 0 for primaryColor, 1 for the view model and 2 for the filter
        // item. The switch is handed to the base type, which exposes it as switchView.
        super(bindingComponent, root, 3, (SwitchCompat) bindings[1]);
        // Writes the switch's checked state back into the filter item.
        this.checkedListener = new android.databinding.InverseBindingListener() {
            @Override
            public void onChange() {
                // Reads the new state from the switch itself. With no filter item, the toggle is
                // not written back.
                boolean fragmentManagerisChecked = SwitchItemBinding.this.switchView.isChecked();
                FacetFilterItem groupPresenter = SwitchItemBinding.this.group;
                boolean groupPresenterJavaLangObjectNull = (groupPresenter != null);
                if (groupPresenterJavaLangObjectNull) {
                    groupPresenter.setSelected(fragmentManagerisChecked);
                }
            }
        };
        // -1 marks everything dirty until invalidateAll() below narrows it to 32.
        this.mDirtyFlags = -1L;
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.subtitleView = (TextView) bindings[2];
        this.subtitleView.setTag(null);
        this.switchView.setTag(null);
        setRootTag(root);
        this.invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // This assigns rather than ORs. Bit 32 is part of every mask in executeBindings(), so a full rebind
            // covers any bits it discards.
            this.mDirtyFlags = 32L;
        }

        this.requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // True while any change is flagged but not yet applied by executeBindings().
            return this.mDirtyFlags != 0L;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // BR.themeVM maps to the view model and BR.viewModel to the filter item. Any other id
        // returns false.
        if (BR.themeVM == variableId) {
            this.setViewModel((ThemeViewModel) variable);
        } else {
            if (BR.viewModel != variableId) {
                return false;
            }

            this.setFilterItem((FacetFilterItem) variable);
        }

        return true;
    }

    public void setViewModel(ThemeViewModel viewModel) {
        // Slot 1 now follows this model, which is stored in the field item.
        this.updateRegistration(1, viewModel);
        this.item = viewModel;
        synchronized (this) {
            this.mDirtyFlags |= 2L;
        }

        this.notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }

    public void setFilterItem(FacetFilterItem filterItem) {
        // Slot 2 now follows this filter item, stored in group, so its BR.selected and BR.title
        // notifications reach onChangeFilterItem.
        this.updateRegistration(2, filterItem);
        this.group = filterItem;
        synchronized (this) {
            this.mDirtyFlags |= 4L;
        }

        this.notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Dispatches by slot as numbered in the constructor; unknown slots return false.
        switch (localFieldId) {
            case 0:
                return this.onChangeColor((android.databinding.ObservableInt) object, fieldId);
            case 1:
                return this.onChangeViewModel((ThemeViewModel) object, fieldId);
            case 2:
                return this.onChangeFilterItem((FacetFilterItem) object, fieldId);
            default:
                return false;
        }
    }

    private boolean onChangeColor(android.databinding.ObservableInt Color, int fieldId) {
        // ObservableInt notifies with BR._all; any other id is ignored.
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

    private boolean onChangeFilterItem(FacetFilterItem filterItem, int fieldId) {
        // Field BR.selected sets bit 8, which feeds the checked state and text color. Field
        // BR.title sets bit 16, which feeds only the title. Other ids are ignored.
        if (fieldId == BR._all) {
            synchronized (this) {
                this.mDirtyFlags |= 4L;
                return true;
            }
        } else if (fieldId == BR.selected) {
            synchronized (this) {
                this.mDirtyFlags |= 8L;
                return true;
            }
        } else if (fieldId == BR.title) {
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
        // Snapshot and clear under the lock, so changes made during the pass mark the next one.
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }

        ThemeViewModel viewModel = this.item;
        FacetFilterItem filterItem = this.group;
        int viewModelColorTextColorMiddleGrey = 0;
        android.databinding.ObservableInt color;
        int primaryColor;
        // 35 = 32|2|1: a full rebind, a new view model, or a change of primaryColor. A null model
        // gives color 0.
        if ((dirtyFlags & 35L) != 0L) {
            if (viewModel != null) {
                color = viewModel.primaryColor;
            } else {
                color = null;
            }

            // Slot 0 follows the current model's primaryColor, or is released when there is no
            // model.
            this.updateRegistration(0, color);
            if (color != null) {
                primaryColor = color.get();
            } else {
                primaryColor = 0;
            }
        } else {
            color = null;
            primaryColor = 0;
        }

        boolean filterItemSelected;
        String switchText;
        String filterItemSwitchText;
        int subtitleVisibility;
        if ((dirtyFlags & 63L) != 0L) {
            // 47 = 32|8|4|2|1. The selected state feeds the checked state and also the text color,
            // which depends on the theme color as well.
            if ((dirtyFlags & 47L) != 0L) {
                if (filterItem != null) {
                    filterItemSelected = filterItem.isSelected();
                } else {
                    filterItemSelected = false;
                }
                // 512 marks the selected state, which needs the primary color below
                if (filterItemSelected) {
                    dirtyFlags |= 512L;
                } else {
                    dirtyFlags |= 256L;
                }
            } else {
                filterItemSelected = false;
            }

            // 52 = 32|16|4: the title depends on the filter item and its field BR.title.
            if ((dirtyFlags & 52L) != 0L && filterItem != null) {
                switchText = filterItem.getTitle();
            } else {
                switchText = null;
            }

            // 36 = 32|4: the summary is read again only for a new filter item or a full rebind.
            if ((dirtyFlags & 36L) != 0L) {
                if (filterItem != null) {
                    filterItemSwitchText = filterItem.getSummary();
                } else {
                    filterItemSwitchText = null;
                }
                boolean filterItemTextEmpty = TextUtils.isEmpty(filterItemSwitchText);
                dirtyFlags |= filterItemTextEmpty ? 128L : 64L;
                // 8 and 0 are View.GONE and View.VISIBLE, so a null or empty summary hides the
                // subtitle.
                subtitleVisibility = filterItemTextEmpty ? 8 : 0;
            } else {
                filterItemSwitchText = null;
                subtitleVisibility = 0;
            }
        } else {
            filterItemSelected = false;
            switchText = null;
            filterItemSwitchText = null;
            subtitleVisibility = 0;
        }

        // Example: only BR.selected changes, to true, so the flags are 8. Mask 35 misses and
        // primaryColor stays 0, but the selection sets 512, and this block reads the model's
        // primaryColor. The selected text therefore gets the theme color instead of 0.
        if ((dirtyFlags & 512L) != 0L) {
            if (viewModel != null) {
                color = viewModel.primaryColor;
            }

            this.updateRegistration(0, color);
            if (color != null) {
                primaryColor = color.get();
            }
        }

        if ((dirtyFlags & 47L) != 0L) {
            // Unselected rows use R.color.textColor_middleGrey; selected rows use primaryColor.
            if (!filterItemSelected) {
                viewModelColorTextColorMiddleGrey = getColorFromResource(this.switchView, R.color.textColor_middleGrey);
            } else {
                viewModelColorTextColorMiddleGrey = primaryColor;
            }
        }

        if ((dirtyFlags & 36L) != 0L) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.subtitleView, filterItemSwitchText);
            this.subtitleView.setVisibility(subtitleVisibility);
        }

        if ((dirtyFlags & 44L) != 0L) {
            // 44 = 32|8|4: the checked state follows a new filter item or its BR.selected field.
            android.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.switchView, filterItemSelected);
        }

        if ((dirtyFlags & 52L) != 0L) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.switchView, switchText);
        }

        if ((dirtyFlags & 47L) != 0L) {
            this.switchView.setTextColor(viewModelColorTextColorMiddleGrey);
        }

        if ((dirtyFlags & 35L) != 0L) {
            // The thumb tint uses primaryColor whether or not the item is selected.
            SwitchBindings.setThumbTint(this.switchView, primaryColor);
        }

        if ((dirtyFlags & 32L) != 0L) {
            // No OnCheckedChangeListener is passed, so only checkedListener hears user toggles.
            android.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.switchView, (CompoundButton.OnCheckedChangeListener) null, this.checkedListener);
        }

    }
}
