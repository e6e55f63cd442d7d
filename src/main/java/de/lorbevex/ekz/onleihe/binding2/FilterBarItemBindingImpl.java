/*
 * Shows one active filter as a label with a delete view, bound to a FilterCollection.FilterItem
 * and a ThemeViewModel. Setters and observable callbacks OR bits into mDirtyFlags and request a
 * rebind. executeBindings() swaps the bits out under the lock and updates only the affected views.
 * The label's background and text color follow two observable fields of the view model, while the
 * label text and the delete view's description follow the item's text. The delete view's listener
 * calls onItemClick(), which removes the item.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.content.res.ColorStateList;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.listeners.ViewClickListener;
import de.lorbevex.ekz.onleihe.view.OnleiheCustomFontTextView;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.facets.FilterCollection;

/**
 * Flag bits: 1 for the filterBarItemBackground field, 2 for the secondaryColorStates field, 4 for
 * the view model, 8 for the item presenter and 16 for a full rebind.
 */
public class FilterBarItemBindingImpl extends FilterBarItemBinding implements ViewClickListener.ClickHandler {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    private final FrameLayout rootLayout;
    private final OnleiheCustomFontTextView labelView;
    private final View deleteView;
    /**
     * Built in the constructor with this binding as its handler and id 1.
     */
    private final View.OnClickListener deleteClickListener;
    private long mDirtyFlags;

    public FilterBarItemBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root) {
        // Three bound views: index 0 is the root FrameLayout, 1 the label and 2 the delete view.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    private FilterBarItemBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Four observable slots: 0 for the background field, 1 for the text color field, 2 for the
        // view model and 3 for the item presenter.
        super(bindingComponent, root, 4);
        this.mDirtyFlags = -1L;
        this.rootLayout = (FrameLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.labelView = (OnleiheCustomFontTextView) bindings[1];
        this.labelView.setTag(null);
        this.deleteView = (View) bindings[2];
        this.deleteView.setTag(null);
        setRootTag(root);
        // Created once here. executeBindings() attaches it only on a full rebind.
        this.deleteClickListener = new ViewClickListener(this, 1);
        this.invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 16 is in every mask in executeBindings() (23, 21, 22, 24, 16), so replacing pending bits loses
            // nothing.
            this.mDirtyFlags = 16L;
        }

        this.requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return this.mDirtyFlags != 0L;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // BR.themeVM maps to the view model and BR.viewModel to the item presenter. Any other id
        // returns false.
        if (BR.themeVM == variableId) {
            this.setViewModel((ThemeViewModel) variable);
        } else {
            if (BR.viewModel != variableId) {
                return false;
            }

            this.setItemPresenter((FilterCollection.FilterItem) variable);
        }

        return true;
    }

    public void setViewModel(ThemeViewModel viewModel) {
        // Slot 2 now follows this view model; a BR._all change on it sets bit 4.
        this.updateRegistration(2, viewModel);
        this.viewModel = viewModel;
        synchronized (this) {
            this.mDirtyFlags |= 4L;
        }

        this.notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }

    public void setItemPresenter(FilterCollection.FilterItem itemPresenter) {
        // Slot 3 now follows this item. Only its BR._all notifications count, so a change reported
        // for a single field does not rebind.
        this.updateRegistration(3, itemPresenter);
        this.itemPresenter = itemPresenter;
        synchronized (this) {
            this.mDirtyFlags |= 8L;
        }

        this.notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Dispatches by slot as numbered in the constructor; unknown slots return false.
        switch (localFieldId) {
            case 0:
                return this.onChangeIcon((android.databinding.ObservableField) object, fieldId);
            case 1:
                return this.onChangeTextColor((android.databinding.ObservableField) object, fieldId);
            case 2:
                return this.onChangeViewModel((ThemeViewModel) object, fieldId);
            case 3:
                return this.onChangeItemPresenter((FilterCollection.FilterItem) object, fieldId);
            default:
                return false;
        }
    }

    private boolean onChangeIcon(android.databinding.ObservableField<Drawable> icon, int fieldId) {
        // Field slots report with BR._all; any other id leaves the flags unchanged.
        if (fieldId == BR._all) {
            synchronized (this) {
                this.mDirtyFlags |= 1L;
                return true;
            }
        } else {
            return false;
        }
    }

    private boolean onChangeTextColor(android.databinding.ObservableField<ColorStateList> textColor, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                this.mDirtyFlags |= 2L;
                return true;
            }
        } else {
            return false;
        }
    }

    private boolean onChangeViewModel(ThemeViewModel viewModel, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                this.mDirtyFlags |= 4L;
                return true;
            }
        } else {
            return false;
        }
    }

    private boolean onChangeItemPresenter(FilterCollection.FilterItem itemPresenter, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                this.mDirtyFlags |= 8L;
                return true;
            }
        } else {
            return false;
        }
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // Snapshot and clear under the lock, so changes made during the pass mark the next
            // one.
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }

        ThemeViewModel viewModel = this.viewModel;
        FilterCollection.FilterItem itemPresenter = this.itemPresenter;
        CharSequence itemPresenterItemText = null;
        Drawable background;
        ColorStateList textColor;
        // 23 covers both view model fields: 21 = 16|4|1 for the background and 22 = 16|4|2 for the
        // text color.
        if ((dirtyFlags & 23L) != 0L) {
            if ((dirtyFlags & 21L) != 0L) {
                android.databinding.ObservableField<Drawable> viewModelBackground;
                if (viewModel != null) {
                    viewModelBackground = viewModel.filterBarItemBackground;
                } else {
                    viewModelBackground = null;
                }

                // Slot 0 follows the background field of the current view model, or is released
                // when the model is null.
                this.updateRegistration(0, viewModelBackground);
                if (viewModelBackground != null) {
                    background = viewModelBackground.get();
                } else {
                    background = null;
                }
            } else {
                background = null;
            }

            if ((dirtyFlags & 22L) != 0L) {
                android.databinding.ObservableField<ColorStateList> viewModelTextColor;
                if (viewModel != null) {
                    viewModelTextColor = viewModel.secondaryColorStates;
                } else {
                    viewModelTextColor = null;
                }

                // Slot 1 likewise follows secondaryColorStates, or is released when there is no
                // model.
                this.updateRegistration(1, viewModelTextColor);
                if (viewModelTextColor != null) {
                    textColor = viewModelTextColor.get();
                } else {
                    textColor = null;
                }
            } else {
                textColor = null;
            }
        } else {
            textColor = null;
            background = null;
        }

        // The item text also goes into the delete description of the delete view.
        CharSequence itemPresenterItemText1;
        // 24 = 16|8. A null presenter leaves the text null, and the description is still formatted
        // with that null. After this block itemPresenterItemText holds the description and
        // itemPresenterItemText1 holds the label text.
        if ((dirtyFlags & 24L) != 0L) {
            if (itemPresenter != null) {
                itemPresenterItemText = itemPresenter.getText();
            }

            String deleteDescription = this.labelView.getResources().getString(R.string.filter_bar_delete_description_format, itemPresenterItemText);
            itemPresenterItemText1 = itemPresenterItemText;
            itemPresenterItemText = deleteDescription;
        } else {
            itemPresenterItemText1 = null;
        }

        if ((dirtyFlags & 21L) != 0L) {
            android.databinding.adapters.ViewBindingAdapter.setBackground(this.labelView, background);
        }

        if ((dirtyFlags & 24L) != 0L) {
            // getBuildSdkInt() gives the device API level. The description is set only on level 4
            // and above, while the label text is set regardless.
            if (getBuildSdkInt() >= 4) {
                this.deleteView.setContentDescription(itemPresenterItemText);
            }

            android.databinding.adapters.TextViewBindingAdapter.setText(this.labelView, itemPresenterItemText1);
        }

        if ((dirtyFlags & 22L) != 0L) {
            // Text color and tint receive the same color list.
            this.labelView.setTextColor(textColor);
            this.labelView.setViewLibTintColorList(textColor);
        }

        // Only a full rebind attaches the listener; the listener object itself is never replaced.
        if ((dirtyFlags & 16L) != 0L) {
            this.deleteView.setOnClickListener(this.deleteClickListener);
        }

    }

    @Override
    public final void onItemClick(int position, View view) {
        FilterCollection.FilterItem itemPresenter = this.itemPresenter;
        boolean itemPresenterJavaLangObjectNull = itemPresenter != null;
        if (itemPresenterJavaLangObjectNull) {
            itemPresenter.remove();
        }
    }
}
