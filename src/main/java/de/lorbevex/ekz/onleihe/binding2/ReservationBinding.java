/*
 * Keeps a search screen layout in sync with two view models: a theme model that supplies the
 * search field's background, text color and icon tint, and a LibrarySelectionViewModel that
 * supplies the filter text, enabled state, busy state and the placeholder handed to an included
 * footer binding. Setters and observable callbacks only OR bits into dirtyFlags under the instance
 * lock and request a rebind. executeBindings later takes and clears those bits, reads each value
 * group whose bits are set, and pushes it to the views. Each observed object has a local field id
 * from 0 to 7, and onFieldChange routes that id to the handler that sets its bit. Typed text flows
 * the other way, through an inverse listener into filterText.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.adapters.Converters;

import android.content.res.ColorStateList;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;

public class ReservationBinding extends SearchFieldBinding {

    /**
     * Seven binding slots; the static block fills the include and id mapping that mapBindings uses
     * to locate the views.
     */
    private static final ViewDataBinding.IncludedLayouts includes = new ViewDataBinding.IncludedLayouts(7);
    private static final SparseIntArray viewsWithIds;

    // writes the text typed into the search field back into searchState.searchText
    private android.databinding.InverseBindingListener searchFieldJavaLangStringAttrChanged = new android.databinding.InverseBindingListener() {
        @Override
        public void onChange() {

            // Reads the current EditText content; if searchState or its filterText is null, the
            // typed text is dropped rather than stored.
            String value = android.databinding.adapters.TextViewBindingAdapter.getTextString(ReservationBinding.this.searchField);
            de.lorbevex.ekz.onleihe.viewmodel.LibrarySelectionViewModel searchState = ReservationBinding.this.searchState;
            if (searchState != null) {
                android.databinding.ObservableField<String> searchText = searchState.filterText;
                if (searchText != null) {
                    searchText.set(value);
                }
            }
        }
    };

    /**
     * Bit map of pending work: 0x1 theme model, 0x2 footer, 0x4 background, 0x8 text color, 0x10
     * tint list, 0x20 search state, 0x40 filter text, 0x80 placeholder, 0x100 loading, 0x200 full
     * rebind. It starts as all ones so nothing counts as clean before the constructor's
     * invalidateAll.
     */
    private long dirtyFlags = -1L;

    // views
    private final android.widget.ProgressBar progressBar;

    private final LinearLayout rootLayout;

    static {

        // The placeholder layout is included under the root (index 0), and its binding lands in
        // slot 5, which the constructor casts to DualButtonBinding.
        includes.setIncludes(0,
                new String[]{
                        "layout_placeholder"
                },
                new int[]{
                        5
                },
                new int[]{
                        R.layout.layout_placeholder
                });
        viewsWithIds = new SparseIntArray();
        // The list has an id but no binding expressions, so it is mapped by id into slot 6.
        viewsWithIds.put(R.id.list,
                6);
    }

    public ReservationBinding(android.databinding.DataBindingComponent bindingComponent,
                              View root) {

        // mapBindings walks the view tree once and returns the views in slot order: 0 root layout,
        // 1 edit field, 2 and 3 image views, 4 progress bar, 5 included footer binding, 6 list.
        this(bindingComponent,
                root,
                mapBindings(bindingComponent,
                        root,
                        7,
                        includes,
                        viewsWithIds));
    }

    private ReservationBinding(android.databinding.DataBindingComponent bindingComponent,
                               View root,
                               Object[] bindings) {

        // The 8 is the number of local field ids that onFieldChange handles, 0 through 7.
        super(bindingComponent,
                root,
                8,
                (android.widget.EditText) bindings[1],
                (de.datagroup.android.view.TintableImageView) bindings[2],
                (de.datagroup.android.view.TintableImageView) bindings[3],
                (DualButtonBinding) bindings[5],
                (android.widget.ListView) bindings[6]);
        // The tags that mapBindings used to find these views are cleared once the views are held
        // in fields.
        this.searchField.setTag(null);
        this.searchIcon.setTag(null);
        this.clearIcon.setTag(null);
        this.rootLayout = (android.widget.LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.progressBar = (android.widget.ProgressBar) bindings[4];
        this.progressBar.setTag(null);

        // Attaches this binding to the root view. invalidateAll then schedules the first full
        // pass, which is also the only pass that installs the text watcher.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {

        synchronized (this) {
            // This is an assignment, not an OR: 0x200 alone matches every mask in executeBindings,
            // so any other bits would add nothing.
            this.dirtyFlags = 512;
        }
        // The included footer binding keeps its own flags, so it is invalidated separately.
        this.toolbarItem.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {

        synchronized (this) {
            // Own flags are checked first, then the footer's; either one pending makes the whole
            // binding pending.
            if (this.dirtyFlags != 0) {
                return true;
            }
        }
        if (this.toolbarItem.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId,
                               Object variable) {

        // Only the themeVM and viewModel ids are accepted; any other id returns false, so the
        // caller knows the variable does not belong to this layout.
        boolean variableSet = true;
        if (BR.themeVM == variableId) {
            setViewModel((de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel) variable);
        } else if (BR.viewModel == variableId) {
            setSearchState((de.lorbevex.ekz.onleihe.viewmodel.LibrarySelectionViewModel) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setViewModel(de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel viewModel) {

        // Moves the observation in slot 0 to the new model, or drops it for null, so property
        // changes of a previous model no longer mark this binding dirty.
        updateRegistration(0,
                viewModel);
        this.viewModel = viewModel;
        synchronized (this) {
            this.dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }

    @Override
    public void setSearchState(de.lorbevex.ekz.onleihe.viewmodel.LibrarySelectionViewModel searchState) {

        // Slot 5 follows the current search state; its BR.placeholder and BR.loading notifications
        // are routed to onChangeAvailability.
        updateRegistration(5,
                searchState);
        this.searchState = searchState;
        synchronized (this) {
            this.dirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId,
                                    Object object,
                                    int fieldId) {

        // The case numbers must match the slot numbers passed to updateRegistration; a mismatch
        // would cast the object to the wrong type.
        switch (localFieldId) {
            case 0: {
                return onChangeModel((de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel) object,
                        fieldId);
            }
            case 1: {
                return onChangeFooter((DualButtonBinding) object,
                        fieldId);
            }
            case 2: {
                return onChangeIcon((android.databinding.ObservableField) object,
                        fieldId);
            }
            case 3: {
                return onChangeTextColor((android.databinding.ObservableInt) object,
                        fieldId);
            }
            case 4: {
                return onChangeTintList((android.databinding.ObservableField) object,
                        fieldId);
            }
            case 5: {
                return onChangeAvailability((de.lorbevex.ekz.onleihe.viewmodel.LibrarySelectionViewModel) object,
                        fieldId);
            }
            case 6: {
                return onChangeTitle((android.databinding.ObservableField) object,
                        fieldId);
            }
            case 7: {
                return onChangeInfo((de.lorbevex.ekz.onleihe.placeholder.Placeholder) object,
                        fieldId);
            }
            default: {
                return false;
            }
        }
    }

    private boolean onChangeModel(de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel model,
                                  int fieldId) {

        // BR._all stands for every property of the object. Other ids are ignored.
        if (fieldId == BR._all) {
            synchronized (this) {
                this.dirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeFooter(DualButtonBinding footer,
                                   int fieldId) {

        if (fieldId == BR._all) {
            synchronized (this) {
                this.dirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeIcon(android.databinding.ObservableField<Drawable> icon,
                                 int fieldId) {

        if (fieldId == BR._all) {
            synchronized (this) {
                this.dirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeTextColor(android.databinding.ObservableInt textColor,
                                      int fieldId) {

        if (fieldId == BR._all) {
            synchronized (this) {
                this.dirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeTintList(android.databinding.ObservableField<ColorStateList> tintList,
                                     int fieldId) {

        if (fieldId == BR._all) {
            synchronized (this) {
                this.dirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeAvailability(de.lorbevex.ekz.onleihe.viewmodel.LibrarySelectionViewModel searchState,
                                         int fieldId) {

        if (fieldId == BR._all) {
            synchronized (this) {
                this.dirtyFlags |= 0x20L;
            }
            return true;
        } else if (fieldId == BR.placeholder) {
            synchronized (this) {
                this.dirtyFlags |= 0x80L;
            }
            return true;
        } else if (fieldId == BR.loading) {
            synchronized (this) {
                this.dirtyFlags |= 0x100L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeTitle(android.databinding.ObservableField<String> title,
                                  int fieldId) {

        if (fieldId == BR._all) {
            synchronized (this) {
                this.dirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeInfo(de.lorbevex.ekz.onleihe.placeholder.Placeholder info,
                                 int fieldId) {

        if (fieldId == BR._all) {
            synchronized (this) {
                this.dirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {

        long dirtyFlags = 0;
        // Flags are copied and cleared under the lock, so a change that arrives during this pass
        // sets fresh bits and triggers another pass instead of being lost.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel viewModel = this.viewModel;
        int androidxDatabindingViewDataBindingSafeUnboxTextColorCaGet = 0;
        String searchFieldValue = null;
        android.graphics.drawable.Drawable viewModelFieldIcon = null;
        boolean searchStateIsStarted = false;
        android.databinding.ObservableField<android.content.res.ColorStateList> viewModelTintList = null;
        int searchStateVisibilityValue = 0;
        de.lorbevex.ekz.onleihe.placeholder.Placeholder searchStateAvailability = null;
        android.content.res.ColorStateList viewModelFieldTintListGet = null;
        de.lorbevex.ekz.onleihe.viewmodel.LibrarySelectionViewModel searchState = this.searchState;
        android.databinding.ObservableInt viewModelTextColor = null;
        android.databinding.ObservableField<java.lang.String> searchStateTitle = null;
        android.databinding.ObservableField<android.graphics.drawable.Drawable> viewModelBackground = null;
        boolean searchStateIsBusy = false;
        // Theme values are read only when bit 0x200, 0x10, 0x8, 0x4 or 0x1 is set. For example,
        // setSearchState leaves only 0x20, and 0x21d & 0x20 is zero, so this block is skipped.
        if ((dirtyFlags & 0x21dL) != 0) {

            if ((dirtyFlags & 0x205L) != 0) {

                viewModelBackground = ((viewModel != null) ? viewModel.searchFieldBackground : null);
                // Registering again on each pass keeps slot 2 pointed at the model's current field
                // object; a null model registers null and the background is cleared.
                updateRegistration(2,
                        viewModelBackground);


                if (viewModelBackground != null) {
                    // read viewModel.background.get()
                    viewModelFieldIcon = viewModelBackground.get();
                }
            }

            if ((dirtyFlags & 0x209L) != 0) {

                viewModelTextColor = ((viewModel != null) ? viewModel.primaryColor : null);
                updateRegistration(3,
                        viewModelTextColor);


                // With no color field the value stays 0, so the text color becomes 0 (fully
                // transparent) rather than keeping the old color.
                if (viewModelTextColor != null) {
                    // read viewModel.textColor.get()
                    androidxDatabindingViewDataBindingSafeUnboxTextColorCaGet = viewModelTextColor.get();
                }
            }

            if ((dirtyFlags & 0x211L) != 0) {

                viewModelTintList = ((viewModel != null) ? viewModel.iconColorStates : null);
                updateRegistration(4,
                        viewModelTintList);


                if (viewModelTintList != null) {
                    // read viewModel.tintList.get()
                    viewModelFieldTintListGet = viewModelTintList.get();
                }
            }
        }

        if ((dirtyFlags & 0x3e0L) != 0) {

            // 0x320 covers a full invalidate, field BR.loading, or a replaced searchState. A null
            // searchState counts as not busy, which hides the progress bar.
            if ((dirtyFlags & 0x320L) != 0) {

                // read searchState.isBusy()
                searchStateIsBusy = ((searchState != null) ? searchState.isBusy() : false);
                if ((dirtyFlags & 0x320L) != 0) {
                    if (searchStateIsBusy) {
                        dirtyFlags |= 0x800L;
                    } else {
                        dirtyFlags |= 0x400L;
                    }
                }


                // read searchState.isBusy() ? View.VISIBLE : View.GONE
                searchStateVisibilityValue = (searchStateIsBusy) ? View.VISIBLE : View.GONE;
            }

            // isStarted drives the enabled state of the field and both icons; a null searchState
            // disables all three.
            if ((dirtyFlags & 0x220L) != 0) {

                // read searchState.isStarted()
                searchStateIsStarted = ((searchState != null) ? searchState.isStarted() : false);
            }

            if ((dirtyFlags & 0x260L) != 0) {

                // read searchState.searchText
                searchStateTitle = ((searchState != null) ? searchState.filterText : null);
                updateRegistration(6,
                        searchStateTitle);


                if (searchStateTitle != null) {
                    // read searchState.searchText.get()
                    searchFieldValue = searchStateTitle.get();
                }
            }

            if ((dirtyFlags & 0x2a0L) != 0) {

                // getState is read again whenever bit 0x80 is set, so replacing the placeholder
                // through either notification path reaches the footer.
                searchStateAvailability = ((searchState != null) ? searchState.getState() : null);
                updateRegistration(7,
                        searchStateAvailability);
            }
        }

        if ((dirtyFlags & 0x205L) != 0) {

            android.databinding.adapters.ViewBindingAdapter.setBackground(this.searchField,
                    viewModelFieldIcon);
        }
        if ((dirtyFlags & 0x220L) != 0) {

            this.searchField.setEnabled(searchStateIsStarted);
            this.searchIcon.setEnabled(searchStateIsStarted);
            this.clearIcon.setEnabled(searchStateIsStarted);
        }
        if ((dirtyFlags & 0x260L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.searchField,
                    searchFieldValue);
        }
        if ((dirtyFlags & 0x209L) != 0) {

            this.searchField.setTextColor(androidxDatabindingViewDataBindingSafeUnboxTextColorCaGet);
            // setIndeterminateTintList exists only from API level 21; on older devices the
            // progress bar keeps its default tint.
            if (getBuildSdkInt() >= 21) {
                // api target 21

                this.progressBar.setIndeterminateTintList(Converters.convertColorToColorStateList(androidxDatabindingViewDataBindingSafeUnboxTextColorCaGet));
            }
        }
        // The text watcher is attached only on a full rebind, so it is installed once after
        // construction and not added again on every pass.
        if ((dirtyFlags & 0x200L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.searchField,
                    (android.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged) null,
                    (android.databinding.adapters.TextViewBindingAdapter.OnTextChanged) null,
                    (android.databinding.adapters.TextViewBindingAdapter.AfterTextChanged) null,
                    searchFieldJavaLangStringAttrChanged);
        }
        if ((dirtyFlags & 0x211L) != 0) {

            de.lorbevex.ekz.onleihe.binding.ImageBindings.setImageTint(this.searchIcon,
                    viewModelFieldTintListGet);
            de.lorbevex.ekz.onleihe.binding.ImageBindings.setImageTint(this.clearIcon,
                    viewModelFieldTintListGet);
        }
        // The footer gets the theme model only when the model is replaced or changes as a whole,
        // or on a full pass.
        if ((dirtyFlags & 0x201L) != 0) {

            this.toolbarItem.setViewModel(viewModel);
        }
        if ((dirtyFlags & 0x2a0L) != 0) {

            this.toolbarItem.setItemModel(searchStateAvailability);
        }
        // 0x320 covers a full pass, a replaced search state and a loading notification. Example:
        // loading alone sets 0x100, so only this visibility update runs among the view writes.
        if ((dirtyFlags & 0x320L) != 0) {

            this.progressBar.setVisibility(searchStateVisibilityValue);
        }
        // Runs the footer's pending bindings inside this pass, so it renders the values just set
        // on it.
        executeBindingsOn(this.toolbarItem);
    }
}
