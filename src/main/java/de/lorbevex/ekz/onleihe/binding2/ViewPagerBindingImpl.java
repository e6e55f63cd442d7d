/*
 * Binds a PositionedView model, a FragmentManager and a back click listener to a toolbar and a
 * ViewPager, in both directions. Setters and the model's change callbacks set bits in mDirtyFlags.
 * executeBindings reads the model's position and calls FragmentTabAdapter.bindAndSelect with the
 * pager, the model, the manager and that position. In the other direction, pageListener is
 * attached whenever the fallback bit is set and copies the pager's current page back into the
 * model with setPosition.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.InverseBindingListener;
import android.databinding.ViewDataBinding;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.View;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.adapter.FragmentTabAdapter;
import de.lorbevex.ekz.onleihe.binding.ViewPagerBindings;
import de.lorbevex.ekz.onleihe.view.StatusBarBackgroundLinearLayout;
import de.lorbevex.ekz.onleihe.viewmodel.PositionedView;

public class ViewPagerBindingImpl extends ToolbarPagerBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    private final StatusBarBackgroundLinearLayout mboundView0;
    // variables
    private InverseBindingListener pageListener = new InverseBindingListener(){
        @Override
        public void onChange() {
            // writes the pager's current page back into the model
            final int newPosition = viewPager.getCurrentItem();
            // filterModel is read once into a local, so the null check and the call see the same
            // model. With no model, the page is not stored anywhere.
            final PositionedView model = filterModel;
            if (model != null) {
                model.setPosition(newPosition);
            }
        }
    };

    /**
     * Starts with every bit set; invalidateAll in the constructor narrows it to the fallback bit
     * 0x10.
     */
    private long mDirtyFlags = -1L;

    // lifecycle
    private ViewPagerBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One local field, id 0, for the model. The three slots are 0 the root layout, 1 the
        // toolbar and 2 the viewPager; null is passed for the middle view argument.
        super(bindingComponent, root, 1
                , (Toolbar) bindings[1]
                , null
                , (ViewPager) bindings[2]
        );
        // Clears the binding tags left on the views that mapBindings found.
        toolbar.setTag(null);
        this.mboundView0 = (StatusBarBackgroundLinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.viewPager.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public ViewPagerBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    
    
    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x10 is in masks 0x14 and 0x1b, and it alone triggers the page listener
                // registration, so each invalidateAll attaches pageListener again.
                mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // BR.onBackClickListener maps to setClickListener and BR.viewModel maps to setFilterModel;
        // any other id returns false.
        if (BR.fragmentManager == variableId) {
            setFragmentManager((android.support.v4.app.FragmentManager) variable);
        }
        else if (BR.onBackClickListener == variableId) {
            setClickListener((View.OnClickListener) variable);
        }
        else if (BR.viewModel == variableId) {
            setFilterModel((PositionedView) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setFragmentManager(android.support.v4.app.FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
        synchronized(this) {
            // Bit 0x2 is only in 0x1b, so a new manager reruns bindAndSelect but does not touch
            // the click listener.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.fragmentManager);
        super.requestRebind();
    }
    @Override
    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        synchronized(this) {
            // Bit 0x4 triggers only the update of the toolbar's navigation listener.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.onBackClickListener);
        super.requestRebind();
    }
    @Override
    public void setFilterModel(PositionedView filterModel) {
        // Moves the listener for field 0 to the new model before the model is stored, and drops it
        // when the argument is null.
        updateRegistration(0, filterModel);
        this.filterModel = filterModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeViewModel((PositionedView) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModel(PositionedView ViewModel, int fieldId) {
        // BR._all marks the whole model dirty (bit 0x1). BR.position marks only its position (bit
        // 0x8). Any other id is ignored and returns false.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == BR.position) {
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
        // Takes and clears the flags under the lock.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        android.support.v4.app.FragmentManager fragmentManager = this.fragmentManager;
        View.OnClickListener clickListener = this.clickListener;
        PositionedView filterModel = this.filterModel;

        int position = 0;

        // 0x1b means model, manager, position or fallback. Worked example: the model reports
        // BR.position, which gives 0x8. 0x8 & 0x1b passes and 0x8 & 0x14 fails, so bindAndSelect
        // runs with the new position and the click listener is left as it is.
        if ((dirtyFlags & 0x1bL) != 0) {
            // read filterModel.position
            position = ((filterModel != null) ? filterModel.getPosition() : 0);



        }
        if ((dirtyFlags & 0x14L) != 0) {

            this.toolbar.setNavigationOnClickListener(clickListener);
        }
        if ((dirtyFlags & 0x1bL) != 0) {

            // Receives the model and the manager even when either is null, and position 0 when the
            // model is null.
            FragmentTabAdapter.bindAndSelect(this.viewPager, filterModel, fragmentManager, position);
        }
        if ((dirtyFlags & 0x10L) != 0) {

            // Passes no scroll, state or selection listener; only pageListener is passed, as the
            // inverse listener.
            ViewPagerBindings.setOnPageChangeListener(this.viewPager, (ViewPagerBindings.OnPageScrolledListener) null, (ViewPagerBindings.OnPageStateChangedListener) null, (ViewPagerBindings.OnPageSelectedListener) null, pageListener);
        }
    }
    /* flag mapping
        flag 0 (0x1L): filterModel
        flag 1 (0x2L): fragmentManager
        flag 2 (0x4L): clickListener
        flag 3 (0x8L): filterModel.position
        flag 4 (0x10L): android.databinding.fallback
    flag mapping end*/
}
