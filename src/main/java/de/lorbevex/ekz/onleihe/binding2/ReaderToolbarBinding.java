/*
 * Binds a toolbar and a view pager to a PositionedView model. Setters and model property events
 * raise bits in dirtyFlags, and executeBindings later reads and clears those bits to update only
 * the affected views. The model's title goes to the toolbar, and its position and the fragment
 * manager go to FragmentTabAdapter.bindAndSelect. The pager's page-change listener writes the
 * shown page back through setPosition, so position flows both ways. Bit layout: 0x1 model, 0x2
 * fragment manager, 0x4 back listener, 0x8 title, 0x10 position and 0x20 full rebind.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.InverseBindingListener;
import android.databinding.ViewDataBinding;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.adapter.FragmentTabAdapter;
import de.lorbevex.ekz.onleihe.binding.ViewPagerBindings;
import de.lorbevex.ekz.onleihe.viewmodel.PositionedView;

public class ReaderToolbarBinding extends ToolbarPagerBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * mapBindings puts views found by id into the slot given here, so the toolbar lands in slot 3,
     * which the constructor casts to Toolbar.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    // Bits of the bindings that still have to be executed
    private long dirtyFlags = -1L;
    private final LinearLayout containerView;
    // Writes the page shown by the view pager back into the model
    private InverseBindingListener pageChangeListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            int viewPagerItemCurrentItem = ReaderToolbarBinding.this.viewPager.getCurrentItem();
            PositionedView pageModel = ReaderToolbarBinding.this.filterModel;
            boolean pageModelJavaLangObjectNull = (pageModel) != (null);
            if (pageModelJavaLangObjectNull) {
                pageModel.setPosition(viewPagerItemCurrentItem);
            }
        }
    };

    static {
        sViewsWithIds.put(R.id.toolbar, 3);
    }

    /**
     * Slot 0 is the root LinearLayout; the tags used to locate these views are cleared, and
     * invalidateAll schedules the first full bind.
     */
    private ReaderToolbarBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1, (Toolbar) bindings[1],
                (Toolbar) bindings[3],
                (ViewPager) bindings[2]);
        this.toolbar
                .setTag(null);
        this.containerView = (android.widget.LinearLayout) bindings[0];
        this.containerView
                .setTag(null);
        this.viewPager
                .setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public ReaderToolbarBinding(DataBindingComponent bindingComponent, View root) {
        // mapBindings walks the root view tree into four slots, using sViewsWithIds for views
        // looked up by id.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigns rather than ORs 0x20, because every mask in executeBindings includes 0x20,
            // so this one bit refreshes all views.
            dirtyFlags = 0x20;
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
        // Returns false for ids this layout does not declare, so a caller setting a shared
        // variable can tell whether it was used.
        if (BR.fragmentManager == variableId) {
            setFragmentManager((android.support.v4.app.FragmentManager) variable);
        } else if (BR.onBackClickListener == variableId) {
            setClickListener((View.OnClickListener) variable);
        } else if (BR.viewModel == variableId) {
            setFilterModel((PositionedView) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setFragmentManager(android.support.v4.app.FragmentManager FragmentManager) {
        this.fragmentManager = FragmentManager;
        synchronized (this) {
            // The bit is raised under the lock because executeBindings copies and clears
            // dirtyFlags under the same lock.
            dirtyFlags |= 0x2;
        }
        notifyPropertyChanged(BR.fragmentManager);
        super.requestRebind();
    }

    @Override
    public void setClickListener(View.OnClickListener ClickListener) {
        this.clickListener = ClickListener;
        synchronized (this) {
            dirtyFlags |= 0x4;
        }
        notifyPropertyChanged(BR.onBackClickListener);
        super.requestRebind();
    }

    @Override
    public void setFilterModel(PositionedView FilterModel) {
        // Slot 0 now observes the new model instead of the old one, so its property events reach
        // onFieldChange with localFieldId 0.
        updateRegistration(0, FilterModel);
        this.filterModel = FilterModel;
        synchronized (this) {
            dirtyFlags |= 0x1;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            // Only slot 0 is registered; any other id reports no change.
            case 0:
                return onPageModelChanged((PositionedView) object, fieldId);
        }
        return false;
    }

    private boolean onPageModelChanged(PositionedView pageModel, int fieldId) {
        // BR._all means the whole model changed. Property BR.title sets 0x8, which feeds the title,
        // and BR.position sets 0x10, which feeds the pager.
        if (fieldId == BR._all) {
            synchronized (this) {
                dirtyFlags |= 0x1;
            }
            return true;
        } else if (fieldId == BR.title) {
            synchronized (this) {
                dirtyFlags |= 0x8;
            }
            return true;
        } else if (fieldId == BR.position) {
            synchronized (this) {
                dirtyFlags |= 0x10;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // Copying and clearing in one locked step means a change arriving while views are
            // updated raises fresh bits and causes another pass rather than being lost.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        android.support.v4.app.FragmentManager fragmentManager = this.fragmentManager;
        int pageModelPosition = 0;
        android.view.View.OnClickListener clickListener = this.clickListener;
        PositionedView pageModel = this.filterModel;
        // 0x33 covers the model, the fragment manager, property BR.position and a full rebind; any
        // of them re-runs bindPager.
        long positionDirtyFlags = dirtyFlags & 0x33L;
        // 0x24 is the back listener bit plus a full rebind.
        long clickListenerDirtyFlags = dirtyFlags & 0x24L;
        String titleText;

        // 0x3b is the union of the position and title masks; the model is read only then. Example:
        // a BR.title event alone gives 0x8, so the position stays 0, the pager is untouched and
        // only setTitle runs.
        if ((dirtyFlags & 0x3bL) != 0) {
            // Without a position bit pageModelPosition stays 0, which goes unused because
            // bindAndSelect is skipped under the same mask.
            if (positionDirtyFlags != 0 && pageModel != null) {
                pageModelPosition = pageModel.getPosition();
            }
            // 0x29 covers the model, property BR.title and a full rebind. A null model clears the
            // title.
            if ((dirtyFlags & 0x29L) != 0 && pageModel != null) {
                titleText = pageModel.getTitle();
            } else {
                titleText = null;
            }
        } else {
            titleText = null;
        }
        if ((dirtyFlags & 0x29L) != 0) {
            this.toolbar.setTitle(titleText);
        }
        if (clickListenerDirtyFlags != 0) {
            this.toolbar.setNavigationOnClickListener(clickListener);
        }
        if (positionDirtyFlags != 0) {
            // Re-runs when the model, the fragment manager or the position changes; with a null
            // model the position passed is 0.
            FragmentTabAdapter.bindAndSelect(this.viewPager, pageModel, fragmentManager, pageModelPosition);
        }
        // Attached once per full rebind rather than on model changes, because the listener reads
        // filterModel when it fires instead of holding a copy.
        if ((dirtyFlags & 0x20L) != 0) {
            ViewPagerBindings.setOnPageChangeListener(this.viewPager, (ViewPagerBindings.OnPageScrolledListener) null,
                    (ViewPagerBindings.OnPageStateChangedListener) null, (ViewPagerBindings.OnPageSelectedListener) null,
                    this.pageChangeListener);
        }
    }
}
