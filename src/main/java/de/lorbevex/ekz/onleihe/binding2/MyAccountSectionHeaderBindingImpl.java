/*
 * Shows a text item's text in a section header's single TextView. setSectionHeader and the item's
 * change callbacks set bits in mDirtyFlags under the object lock and request a rebind.
 * executeBindings takes and clears those bits and, if any is set, rereads the text and applies it.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.util.SparseIntArray;
import android.view.View;

import de.lorbevex.ekz.onleihe.BR;

public class MyAccountSectionHeaderBindingImpl extends MyAccountSectionHeaderBinding {

    private static final IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    // views
    private final android.widget.TextView titleView;
    // variables
    private long mDirtyFlags = -1L;

    public MyAccountSectionHeaderBindingImpl(DataBindingComponent bindingComponent, View root) {
        // 1 view: the root TextView at index 0.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }
    private MyAccountSectionHeaderBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One observed slot, 0, for the text item.
        super(bindingComponent, root, 1
            );
        this.titleView = (android.widget.TextView) bindings[0];
        this.titleView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 is the full-refresh bit, 0x1 marks a new or wholly changed item and 0x2 a
                // text change. The assignment replaces the initial -1.
                mDirtyFlags = 0x4L;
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
        // Ids other than BR.viewModel return false and leave the item unchanged.
        boolean variableSet = true;
        // sectionHeader
        if (BR.viewModel == variableId) {
            setSectionHeader((de.lorbevex.ekz.onleihe.accounts.AccountOverviewViewModel.TextItem) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setSectionHeader(de.lorbevex.ekz.onleihe.accounts.AccountOverviewViewModel.TextItem SectionHeader) {
        // Registering slot 0 routes the item's property changes to onChangeSectionHeader.
        updateRegistration(0, SectionHeader);
        this.sectionHeader = SectionHeader;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot 0 is the only observed slot; any other id returns false.
        switch (localFieldId) {
            case 0 :
                return onChangeSectionHeader((de.lorbevex.ekz.onleihe.accounts.AccountOverviewViewModel.TextItem) object, fieldId);
        }
        return false;
    }
    /**
     * BR._all means any property changed. Id BR.text marks only the text bit 0x2. Both end in the
     * same update, because 0x7 covers all three bits.
     */
    private boolean onChangeSectionHeader(de.lorbevex.ekz.onleihe.accounts.AccountOverviewViewModel.TextItem SectionHeader, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == BR.text) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copy and clear happen under one lock, so a change made during binding stays set for the
        // next pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
            de.lorbevex.ekz.onleihe.accounts.AccountOverviewViewModel.TextItem SectionHeader = this.sectionHeader;
        java.lang.String sectionHeaderText = null;

        // Every bit leads to the same work. Example: a BR.text change sets 0x2, and 0x2 & 0x7 is
        // non-zero, so the text is reread. A null item gives null text.
        if ((dirtyFlags & 0x7) != 0) {
                if(SectionHeader != null) {
                    // read sectionHeader.text
                    sectionHeaderText = SectionHeader.getText();
                }
        }
        if ((dirtyFlags & 0x7) != 0) {
            // Applies the text through the data binding library's TextView adapter.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.titleView, sectionHeaderText);
        }
    }
}
