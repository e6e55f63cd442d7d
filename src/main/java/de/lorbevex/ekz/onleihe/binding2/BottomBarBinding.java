/*
 * Binds a ViewPager in a bottom bar to a PositionedView and a FragmentManager in both directions:
 * FragmentTabAdapter.bindAndSelect shows the model's position, and an inverse listener writes the
 * pager's current item back through setPosition. Setters and the model's callbacks OR bits into
 * dirtyFlags; executeBindings takes and clears them and rebinds. The page-change listener is
 * attached only on a full rebind.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.InverseBindingListener;
import android.databinding.ViewDataBinding;
import android.support.v4.view.ViewPager;
import android.util.SparseIntArray;
import android.view.View;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.adapter.FragmentTabAdapter;
import de.lorbevex.ekz.onleihe.binding.ViewPagerBindings;
import de.lorbevex.ekz.onleihe.view.BottomBarLayout;
import de.lorbevex.ekz.onleihe.viewmodel.PositionedView;

public class BottomBarBinding extends ToolbarPagerBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    // writes the pager's current item back into the filter model
    private InverseBindingListener pageChangeListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            // With no filterModel set, the page change is read but stored nowhere.
            int androidViewViewPagerCurrentItem = viewPager.getCurrentItem();
            PositionedView filterModel = BottomBarBinding.this.filterModel;
            if (filterModel != null) {
                filterModel.setPosition(androidViewViewPagerCurrentItem);
            }
        }
    };
    /**
     * Bits: 0x1 filterModel replaced or fully changed, 0x2 fragmentManager, 0x8 position, 0x10
     * full rebind; the constructor's invalidateAll turns the initial -1 into 0x10.
     */
    private long dirtyFlags = -1;
    // views
    private final BottomBarLayout bottomBar;

    private BottomBarBinding(DataBindingComponent bindingComponent,
            View root, Object[] bindings) {
        // One listener slot is used, for the filterModel; the two superclass view parameters get
        // null, and the ViewPager comes from index 1 of the bindings array.
        super(bindingComponent, root, 1, null, null
                , (ViewPager) bindings[1]
        );
        this.bottomBar = (BottomBarLayout) bindings[0];
        this.bottomBar.setTag(null);
        this.viewPager.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public BottomBarBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(
                bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x10 is in both masks of executeBindings, so this forces both the adapter binding
            // and the listener setup.
            dirtyFlags = 0x10;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        if (BR.fragmentManager == variableId) {
            setFragmentManager((android.support.v4.app.FragmentManager) variable);
        } else if (BR.onBackClickListener == variableId) {
            // The back-click listener variable routes to setClickListener; ids other than the
            // three listed return false.
            setClickListener((View.OnClickListener) variable);
        } else if (BR.viewModel == variableId) {
            setFilterModel((PositionedView) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setFragmentManager(
            android.support.v4.app.FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
        synchronized (this) {
            dirtyFlags |= 0x2;
        }
        notifyPropertyChanged(BR.fragmentManager);
        super.requestRebind();
    }

    @Override
    public void setClickListener(View.OnClickListener clickListener) {
        // Only stores the listener: no dirty bit is set and no rebind is requested.
        this.clickListener = clickListener;
    }

    @Override
    public void setFilterModel(PositionedView filterModel) {
        // Moves the slot-0 listener to the new model, so its position property (id BR.position) can
        // mark bit 0x8.
        updateRegistration(0, filterModel);
        this.filterModel = filterModel;
        synchronized (this) {
            dirtyFlags |= 0x1;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onChangeFilterModel((PositionedView) object, fieldId);
        }
        return false;
    }

    private boolean onChangeFilterModel(PositionedView FilterModel, int fieldId) {
        // BR._all sets 0x1 and BR.position sets 0x8; both fall in mask 0x1b, so either one rereads
        // the position and calls bindAndSelect again.
        if (fieldId == BR._all) {
            synchronized (this) {
                dirtyFlags |= 0x1;
            }
            return true;
        } else if (fieldId == BR.position) {
            synchronized (this) {
                dirtyFlags |= 0x8;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        android.support.v4.app.FragmentManager fragmentManager = this.fragmentManager;
        int filterModelPosition = 0;

        PositionedView filterModel = this.filterModel;

        // 0x1b is 0x10, 0x8, 0x2 and 0x1: a full rebind, a position change, a new fragment manager
        // or a new model. With a null filterModel the position stays 0 and bindAndSelect still
        // receives the null model.
        if ((dirtyFlags & 0x1b) != 0) {

            if (filterModel != null) {
                // read filterModel.position
                filterModelPosition = filterModel.getPosition();
            }
        }
        if ((dirtyFlags & 0x1b) != 0) {

            FragmentTabAdapter.bindAndSelect(this.viewPager, filterModel, fragmentManager, filterModelPosition);
        }
        if ((dirtyFlags & 0x10) != 0) {

            // Since the mask is 0x10 alone, replacing the model does not reinstall the listener;
            // it reads the filterModel field at each page change, so it follows the current model.
            ViewPagerBindings.setOnPageChangeListener(this.viewPager,
                    (ViewPagerBindings.OnPageScrolledListener) null,
                    (ViewPagerBindings.OnPageStateChangedListener) null,
                    (ViewPagerBindings.OnPageSelectedListener) null,
                    pageChangeListener);
        }
    }
}
