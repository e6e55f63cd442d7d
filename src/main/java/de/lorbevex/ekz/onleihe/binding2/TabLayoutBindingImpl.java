/*
 * Applies a ThemeViewModel to a CoordinatorLayout screen with a toolbar and tabs. The view model
 * and three of its observables (contextMenuIcon, primaryColor and secondaryColor) are registered
 * as local fields 0 to 3. A change in any of them sets its bit in mDirtyFlags and requests a
 * rebind. executeBindings then takes and clears the bits and updates only the views whose group
 * mask matches, so a color change leaves the overflow icon alone.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ObservableField;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.Drawable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.binding.AppBarBindings;
import de.lorbevex.ekz.onleihe.binding.ToolbarBindings;
import de.lorbevex.ekz.onleihe.view.OnleiheTabLayout;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

public class TabLayoutBindingImpl extends TabLayoutBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Only appbar and contentFrame are found by id, into slots 3 and 4; the other bound views are
     * found through their binding tags.
     */
    private static final SparseIntArray sViewsWithIds;
    private final CoordinatorLayout mboundView0;
    // variables

    private long mDirtyFlags = -1L;

    // lifecycle
    public TabLayoutBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Five slots: 0 the CoordinatorLayout root, 1 the toolbar, 2 the tabs, 3 the appbar, and 4
        // the contentFrame view, which becomes navDrawer.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private TabLayoutBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Four local fields, ids 0 to 3, as handled in onFieldChange.
        super(bindingComponent, root, 4
                , (AppBarLayout) bindings[3]
                , (FrameLayout) bindings[4]
                , (OnleiheTabLayout) bindings[2]
                , (Toolbar) bindings[1]
        );
        this.mboundView0 = (CoordinatorLayout) bindings[0];
        // Clears the binding tags that let mapBindings find the bound views.
        this.mboundView0.setTag(null);
        this.tabs.setTag(null);
        this.toolbar.setTag(null);
        // Tags the root with this binding so the binding can be looked up from the view.
        setRootTag(root);
        invalidateAll();
    }

    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.appbar, 3);
        sViewsWithIds.put(R.id.contentFrame, 4);
    }
    
    
    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Only the fallback bit 0x10 is set. Every mask in executeBindings contains it, so
                // the next pass refreshes all views.
                mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True while any bit is left over from a setter or a change callback.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // BR.themeVM is the only variable id accepted. Any other id returns false.
        if (BR.themeVM == variableId) {
            setViewModel((ThemeViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(ThemeViewModel viewModel) {
        // Moves the listener for local field 3 to the new view model before the field is stored,
        // and drops it when the argument is null.
        updateRegistration(3, viewModel);
        this.viewModel = viewModel;
        synchronized(this) {
            // 0x8 is in masks 0x19, 0x1a and 0x1c. A new view model therefore rereads every theme
            // value and re-registers fields 0 to 2 on its own observables.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Dispatches on the local field id that was given to updateRegistration. Each handler sets
        // its bit only for BR._all, the id that ObservableField and ObservableInt report on set.
        switch (localFieldId) {
            case 0 :
                return onChangeNavigationIcon((ObservableField<Drawable>) object, fieldId);
            case 1 :
                return onChangeStatusBarColor((ObservableInt) object, fieldId);
            case 2 :
                return onChangeTitleColor((ObservableInt) object, fieldId);
            case 3 :
                return onChangeViewModel((ThemeViewModel) object, fieldId);
        }
        return false;
    }
    private boolean onChangeNavigationIcon(ObservableField<Drawable> ViewModelNavigationIcon, int fieldId) {
        // Only BR._all marks the field dirty. Any other id returns false.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeStatusBarColor(ObservableInt ViewModelPrimaryColor, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeTitleColor(ObservableInt ViewModelSecondaryColor, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModel(ThemeViewModel ViewModel, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Swaps the flags for zero under the lock. Changes that arrive during the pass set fresh
        // bits for the next pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Read once, so all three groups use the same view model.
        ThemeViewModel viewModel = this.viewModel;

        ObservableField<Drawable> ViewModelContextMenuIcon = null;
        Drawable ViewModelContextMenuIconGet = null;
        ObservableInt ViewModelPrimaryColor = null;
        int ViewModelPrimaryColorGet = 0;
        ObservableInt ViewModelSecondaryColor = null;
        int ViewModelSecondaryColorGet = 0;

        // 0x1f covers all five bits; if none is set, nothing is read or applied.
        if ((dirtyFlags & 0x1fL) != 0) {


            // 0x19 means contextMenuIcon, view model or fallback. Worked example: a lone
            // primaryColor change gives 0x2, which fails 0x19 and 0x1c and passes only 0x1a.
            if ((dirtyFlags & 0x19L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.contextMenuIcon
                        ViewModelContextMenuIcon = viewModel.contextMenuIcon;
                    }
                    // Registers local field 0 on the current icon field, so its next set() reaches
                    // onChangeNavigationIcon. When there is no view model, the registration is
                    // cleared.
                    updateRegistration(0, ViewModelContextMenuIcon);


                    if (ViewModelContextMenuIcon != null) {
                        // read viewModel.contextMenuIcon.get()
                        ViewModelContextMenuIconGet = ViewModelContextMenuIcon.get();
                    }
            }
            if ((dirtyFlags & 0x1aL) != 0) {

                    if (viewModel != null) {
                        // read viewModel.primaryColor
                        ViewModelPrimaryColor = viewModel.primaryColor;
                    }
                    updateRegistration(1, ViewModelPrimaryColor);


                    // Without a view model the color stays 0 and is applied as 0 below.
                    if (ViewModelPrimaryColor != null) {
                        // read viewModel.primaryColor.get()
                        ViewModelPrimaryColorGet = ViewModelPrimaryColor.get();
                    }
            }
            if ((dirtyFlags & 0x1cL) != 0) {

                    if (viewModel != null) {
                        // read viewModel.secondaryColor
                        ViewModelSecondaryColor = viewModel.secondaryColor;
                    }
                    updateRegistration(2, ViewModelSecondaryColor);


                    if (ViewModelSecondaryColor != null) {
                        // read viewModel.secondaryColor.get()
                        ViewModelSecondaryColorGet = ViewModelSecondaryColor.get();
                    }
            }
        }
        // The primary color paints the status bar background. Wrapped as a color drawable, it also
        // paints the tab and toolbar backgrounds.
        if ((dirtyFlags & 0x1aL) != 0) {

            this.mboundView0.setStatusBarBackgroundColor(ViewModelPrimaryColorGet);
            android.databinding.adapters.ViewBindingAdapter.setBackground(this.tabs, android.databinding.adapters.Converters.convertColorToDrawable(ViewModelPrimaryColorGet));
            android.databinding.adapters.ViewBindingAdapter.setBackground(this.toolbar, android.databinding.adapters.Converters.convertColorToDrawable(ViewModelPrimaryColorGet));
        }
        // The secondary color tints the tabs and colors the toolbar title and subtitle text.
        if ((dirtyFlags & 0x1cL) != 0) {

            AppBarBindings.setTintColors(this.tabs, ViewModelSecondaryColorGet);
            this.toolbar.setTitleTextColor(ViewModelSecondaryColorGet);
            this.toolbar.setSubtitleTextColor(ViewModelSecondaryColorGet);
        }
        // The overflow icon passed here is null when the view model or its icon field is null.
        if ((dirtyFlags & 0x19L) != 0) {

            ToolbarBindings.setOverflowIcon(this.toolbar, ViewModelContextMenuIconGet);
        }
    }
    /* flag mapping
        flag 0 (0x1L): viewModel.contextMenuIcon
        flag 1 (0x2L): viewModel.primaryColor
        flag 2 (0x4L): viewModel.secondaryColor
        flag 3 (0x8L): viewModel
        flag 4 (0x10L): android.databinding.fallback
    flag mapping end*/
}
