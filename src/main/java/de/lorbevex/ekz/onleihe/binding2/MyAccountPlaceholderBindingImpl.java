/*
 * Feeds a message row's theme view model and message state into an included dual-button layout.
 * Setters and change callbacks mark bits in mDirtyFlags under the object lock and request a
 * rebind. executeBindings takes those bits, reads the message's state and hands the theme and the
 * state to the included binding. It then runs that binding's own pending updates in the same pass.
 * invalidateAll and hasPendingBindings also reach into the included binding, so both bindings
 * refresh and report together.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.util.SparseIntArray;
import android.view.View;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;

public class MyAccountPlaceholderBindingImpl extends MyAccountPlaceholderBinding {

    private static final IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        // The root view at index 0 includes layout_placeholder, whose binding lands at index 1 of
        // the array mapBindings returns; 2 is the total number of entries.
        sIncludes = new IncludedLayouts(2);
        sIncludes.setIncludes(0, 
            new String[]{"layout_placeholder"},
            new int[]{1},
            new int[]{R.layout.layout_placeholder});
        sViewsWithIds = null;
    }
    // views
    private final android.widget.FrameLayout placeholderContainer;
    // variables
    private long mDirtyFlags = -1L;

    public MyAccountPlaceholderBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private MyAccountPlaceholderBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 4 observed slots: 0 theme, 1 message item, 2 the message's state object and 3 the
        // included binding.
        super(bindingComponent, root, 4
            , (de.lorbevex.ekz.onleihe.binding2.DualButtonBinding) bindings[1]
            );
        this.placeholderContainer = (android.widget.FrameLayout) bindings[0];
        this.placeholderContainer.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x10 is the full-refresh bit and is part of both masks in executeBindings. The
                // other bits are 0x1 theme, 0x2 message, 0x4 state and 0x8 included binding.
                mDirtyFlags = 0x10L;
        }
        // The included binding is invalidated too, so both rebuild fully together.
        placeholderBinding.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in the included binding counts even when no bit is set here.
        if (placeholderBinding.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // account
        if (BR.themeVM == variableId) {
            setAccount((de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel) variable);
        }
        // placeholder
        else if (BR.viewModel == variableId) {
            setPlaceholder((de.lorbevex.ekz.onleihe.accounts.AccountOverviewViewModel.MessageItem) variable);
        }
        else {
            // Ids other than BR.themeVM and BR.viewModel are reported as not set.
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setAccount(de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel Account) {
        // Slot 0 is watched so that a whole-object change of the theme sets 0x1 through
        // onChangeAccount.
        updateRegistration(0, Account);
        this.account = Account;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }
    @Override
    public void setPlaceholder(de.lorbevex.ekz.onleihe.accounts.AccountOverviewViewModel.MessageItem Placeholder) {
        // Slot 1 is watched so that a whole-object change of the message sets 0x2 and the state is
        // reread.
        updateRegistration(1, Placeholder);
        this.placeholder = Placeholder;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Dispatches by observed slot; an unknown slot returns false and causes no rebind.
        switch (localFieldId) {
            case 0 :
                return onChangeAccount((de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel) object, fieldId);
            case 1 :
                return onChangePlaceholder((de.lorbevex.ekz.onleihe.accounts.AccountOverviewViewModel.MessageItem) object, fieldId);
            case 2 :
                return onChangePlaceholderItem((de.lorbevex.ekz.onleihe.placeholder.Placeholder) object, fieldId);
            case 3 :
                return onChangePlaceholderBinding((de.lorbevex.ekz.onleihe.binding2.DualButtonBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeAccount(de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel Account, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangePlaceholder(de.lorbevex.ekz.onleihe.accounts.AccountOverviewViewModel.MessageItem Placeholder, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangePlaceholderItem(de.lorbevex.ekz.onleihe.placeholder.Placeholder PlaceholderItem, int fieldId) {
        // A whole-object change of the state sets 0x4, which is part of mask 0x16, so the state is
        // handed on again.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangePlaceholderBinding(de.lorbevex.ekz.onleihe.binding2.DualButtonBinding PlaceholderBinding, int fieldId) {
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
        synchronized(this) {
            // Copy and clear happen under one lock, so bits set during binding are kept for the
            // next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
            de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel Account = this.account;
        de.lorbevex.ekz.onleihe.accounts.AccountOverviewViewModel.MessageItem placeholderState = this.placeholder;
        de.lorbevex.ekz.onleihe.placeholder.Placeholder PlaceholderItem = null;


        // 0x16 covers a full refresh, a new message or a state change. Example: setPlaceholder
        // sets 0x2, which hits 0x16 but not 0x11, so only setItemModel runs. The state is
        // re-registered in slot 2 each time, so a state swapped inside the message is watched; a
        // null message gives a null state.
        if ((dirtyFlags & 0x16) != 0) {
                if(placeholderState != null) {
                    // read placeholder.state
                    PlaceholderItem = placeholderState.getState();
                }
            updateRegistration(2, PlaceholderItem);
        }


        if ((dirtyFlags & 0x11) != 0) {
            // 0x11 covers a full refresh or a theme change.
            this.placeholderBinding.setViewModel(Account);
        }
        if ((dirtyFlags & 0x16) != 0) {
            this.placeholderBinding.setItemModel(PlaceholderItem);
        }
        // Runs the included binding's updates now, after its variables are set, so the row needs
        // no separate pass.
        executeBindingsOn(this.placeholderBinding);
    }
}
