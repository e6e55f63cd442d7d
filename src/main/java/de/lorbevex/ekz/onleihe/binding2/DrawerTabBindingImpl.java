/*
 * Binds a ThemeViewModel to a drawer screen with tabs and a toolbar, and to an included layout
 * that gets the same view model. Setters and observable callbacks only set bits in mDirtyFlags and
 * request a rebind. executeBindings later takes and clears those bits and updates only the views
 * whose group mask matches, then runs the included binding. Each theme observable is registered
 * under its own local field id, so a change to it lands in onFieldChange and sets one bit.
 * setPresenter only stores its argument.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ObservableField;
import android.databinding.ObservableInt;
import android.graphics.drawable.Drawable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.DrawerLayout;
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
import de.lorbevex.ekz.onleihe.audioplayer.AudioPlayerPresenter;

public class DrawerTabBindingImpl extends DrawerTabBinding  {

    /**
     * Index 0, the root, includes layout_drawer, whose binding lands in slot 3 of the six-slot
     * bindings array.
     */
    private static final IncludedLayouts sIncludes;
    /**
     * Maps ids of views that carry no binding expression to slots: appbar to 4 and contentFrame to
     * 5.
     */
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = new IncludedLayouts(6);
        sIncludes.setIncludes(0, new String[] { "layout_drawer" }, new int[] { 3}, new int[] {R.layout.layout_drawer});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.appbar, 4);
        sViewsWithIds.put(R.id.contentFrame, 5);
    }
    
    // views
    private final BaseHomeBinding mboundView3;

    /**
     * Starts with every bit set; invalidateAll in the constructor then replaces it with the
     * fallback bit 0x40. The bit meanings are listed at the end of the class.
     */
    private long mDirtyFlags = -1L;

    // lifecycle
    public DrawerTabBindingImpl(DataBindingComponent bindingComponent, View root) {
        // mapBindings walks the view tree and fills six slots: 0 the DrawerLayout root, 1 the
        // toolbar, 2 the tabs, 3 the included binding, 4 the appbar, 5 the contentFrame.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private DrawerTabBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Six local fields are reserved, one for each observable id from 0 to 5 handled in
        // onFieldChange.
        super(bindingComponent, root, 6
                , (AppBarLayout) bindings[4]
                , (FrameLayout) bindings[5]
                , (DrawerLayout) bindings[0]
                , (OnleiheTabLayout) bindings[2]
                , (Toolbar) bindings[1]
        );
        // Clears the binding tags that let mapBindings find these views.
        this.mboundView0.setTag(null);
        this.mboundView3 = (BaseHomeBinding) bindings[3];
        // Registers the included binding as a child of this one.
        setContainedBinding(this.mboundView3);
        this.tabs.setTag(null);
        this.toolbar.setTag(null);
        // Tags the root with this binding so the binding can be looked up from the view.
        setRootTag(root);
        invalidateAll();
    }

    
    
    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Only the fallback bit is set. Every group mask in executeBindings contains 0x40,
                // so the next pass refreshes all views.
                mDirtyFlags = 0x40L;
        }
        // The included binding is invalidated too, because executeBindings runs it at the end of
        // every pass.
        mboundView3.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // The binding is pending if this class has dirty bits left or if the included binding
            // reports pending work.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (mboundView3.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // Routes by variable id; an unknown id changes nothing and returns false.
        if (BR.audioVM == variableId) {
            setPresenter((AudioPlayerPresenter) variable);
        }
        else if (BR.themeVM == variableId) {
            setViewModel((ThemeViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setPresenter(AudioPlayerPresenter presenter) {
        // Only stores the presenter: it sets no dirty bit and requests no rebind.
        this.presenter = presenter;
    }
    @Override
    public void setViewModel(ThemeViewModel viewModel) {
        // Moves the listener for local field 4 to the new view model before the field is stored,
        // and drops it when the argument is null.
        updateRegistration(4, viewModel);
        this.viewModel = viewModel;
        synchronized(this) {
            // Bit 0x10 is in every group mask except the one for 0x8. A new view model therefore
            // rereads all theme values and is passed on to the included binding.
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Dispatches on the local field id that was given to updateRegistration. Each handler sets
        // one bit and returns true only for BR._all, the id that ObservableField and ObservableInt
        // report on set.
        switch (localFieldId) {
            case 0 :
                return onChangeNavigationIcon((ObservableField<Drawable>) object, fieldId);
            case 1 :
                return onChangeStatusBarColor((ObservableInt) object, fieldId);
            case 2 :
                return onChangeTitleColor((ObservableInt) object, fieldId);
            case 3 :
                return onChangePresenter((AudioPlayerPresenter) object, fieldId);
            case 4 :
                return onChangeViewModel((ThemeViewModel) object, fieldId);
            case 5 :
                return onChangeHomeIcon((ObservableField<Drawable>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeNavigationIcon(ObservableField<Drawable> ViewModelNavigationIcon, int fieldId) {
        // Only BR._all marks the field dirty. Any other id returns false and leaves the flags
        // alone.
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
    private boolean onChangePresenter(AudioPlayerPresenter presenter, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModel(ThemeViewModel viewModel, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    /**
     * Sets bit 0x20. executeBindings tests this bit together with 0x10 and 0x40 in mask 0x70.
     */
    private boolean onChangeHomeIcon(ObservableField<Drawable> ViewModelOverflowIcon, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Takes and clears the flags under the lock. A change that arrives during this pass sets
        // new bits and gets a pass of its own.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Read once, so the whole pass uses one view model even if setViewModel runs in the
        // meantime.
        ThemeViewModel viewModel = this.viewModel;

        ObservableField<Drawable> ViewModelOverflowIcon = null;
        Drawable ViewModelOverflowIconGet = null;
        ObservableInt ViewModelPrimaryColor = null;
        int ViewModelPrimaryColorGet = 0;
        ObservableInt ViewModelSecondaryColor = null;
        int ViewModelSecondaryColorGet = 0;
        ObservableField<Drawable> ViewModelHomeIcon = null;
        Drawable ViewModelHomeIconGet = null;

        // 0x77 is every bit except the presenter's 0x8. If flags are only 0x8, nothing is read and
        // only the included binding runs.
        if ((dirtyFlags & 0x77L) != 0) {


            // 0x51 means fallback, view model or contextMenuIcon. Worked example: flags of 0x2
            // (primaryColor alone) fail this test and the 0x54 and 0x70 tests, and pass only the
            // 0x52 test.
            if ((dirtyFlags & 0x51L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.contextMenuIcon
                        ViewModelOverflowIcon = viewModel.contextMenuIcon;
                    }
                    // Re-registers local field 0 on the current icon field, so its next set()
                    // reaches onChangeNavigationIcon. When there is no view model, the
                    // registration is dropped.
                    updateRegistration(0, ViewModelOverflowIcon);


                    // Without a view model, or with a null field, the icon stays null.
                    if (ViewModelOverflowIcon != null) {
                        // read viewModel.contextMenuIcon.get()
                        ViewModelOverflowIconGet = ViewModelOverflowIcon.get();
                    }
            }
            if ((dirtyFlags & 0x52L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.primaryColor
                        ViewModelPrimaryColor = viewModel.primaryColor;
                    }
                    updateRegistration(1, ViewModelPrimaryColor);


                    // Without a view model the color stays 0, and the views below receive that 0.
                    if (ViewModelPrimaryColor != null) {
                        // read viewModel.primaryColor.get()
                        ViewModelPrimaryColorGet = ViewModelPrimaryColor.get();
                    }
            }
            if ((dirtyFlags & 0x54L) != 0) {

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
            // 0x70 means fallback, view model or navigationIcon (0x20).
            if ((dirtyFlags & 0x70L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.navigationIcon
                        ViewModelHomeIcon = viewModel.navigationIcon;
                    }
                    updateRegistration(5, ViewModelHomeIcon);


                    if (ViewModelHomeIcon != null) {
                        // read viewModel.navigationIcon.get()
                        ViewModelHomeIconGet = ViewModelHomeIcon.get();
                    }
            }
        }
        // The primary color becomes the status bar background. Wrapped as a color drawable, it
        // also becomes the background of the tabs and the toolbar.
        if ((dirtyFlags & 0x52L) != 0) {

            this.mboundView0.setStatusBarBackgroundColor(ViewModelPrimaryColorGet);
            android.databinding.adapters.ViewBindingAdapter.setBackground(this.tabs, android.databinding.adapters.Converters.convertColorToDrawable(ViewModelPrimaryColorGet));
            android.databinding.adapters.ViewBindingAdapter.setBackground(this.toolbar, android.databinding.adapters.Converters.convertColorToDrawable(ViewModelPrimaryColorGet));
        }
        // The included binding needs only the view model itself, not its fields, so only bits 0x10
        // and 0x40 trigger this.
        if ((dirtyFlags & 0x50L) != 0) {

            this.mboundView3.setViewModel(viewModel);
        }
        // The secondary color tints the tabs and colors the toolbar title and subtitle.
        if ((dirtyFlags & 0x54L) != 0) {

            AppBarBindings.setTintColors(this.tabs, ViewModelSecondaryColorGet);
            this.toolbar.setTitleTextColor(ViewModelSecondaryColorGet);
            this.toolbar.setSubtitleTextColor(ViewModelSecondaryColorGet);
        }
        if ((dirtyFlags & 0x70L) != 0) {

            this.toolbar.setNavigationIcon(ViewModelHomeIconGet);
            this.toolbar.setNavigationIcon(ViewModelHomeIconGet);
        }
        if ((dirtyFlags & 0x51L) != 0) {

            ToolbarBindings.setOverflowIcon(this.toolbar, ViewModelOverflowIconGet);
        }
        // Runs the included binding's pending work last, after it has received the view model
        // above.
        executeBindingsOn(mboundView3);
    }
    /* flag mapping
        flag 0 (0x1L): viewModel.contextMenuIcon
        flag 1 (0x2L): viewModel.primaryColor
        flag 2 (0x4L): viewModel.secondaryColor
        flag 3 (0x8L): presenter
        flag 4 (0x10L): viewModel
        flag 5 (0x20L): viewModel.navigationIcon
        flag 6 (0x40L): android.databinding.fallback
    flag mapping end*/
}
