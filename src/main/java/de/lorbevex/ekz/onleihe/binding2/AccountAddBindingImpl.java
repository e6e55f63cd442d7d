/*
 * Keeps the add-account row's button, badge and title in step with an AccountActionItem and a
 * ThemeViewModel. Setters and observer callbacks only OR bits into mDirtyFlags under the object
 * lock and then ask for a rebind. executeBindings later takes and clears those bits, reads only
 * the values whose bits are set, and pushes them to the views. Four observed slots tie each source
 * to its bit: 0 the primary color field, 1 the account, 2 the background field and 3 the item;
 * onFieldChange maps callbacks from those slots back to bits.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.content.res.ColorStateList;
import android.databinding.ObservableField;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.databinding.adapters.ViewBindingAdapter;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.accounts.AccountOverviewViewModel;

public class AccountAddBindingImpl extends AccountAddBinding  {

    /**
     * Both are null, so mapBindings is given no included layouts and no id-mapped views.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = null;
    // views
    @NonNull
    private final android.widget.FrameLayout root;
    @NonNull
    private final de.datagroup.android.view.CustomFontButton addButton;
    @NonNull
    private final android.widget.TextView badge;
    @NonNull
    private final de.datagroup.android.view.CustomFontTextView title;
    // listeners
    private AccountAddClickListener clickListener;

    public AccountAddBindingImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private AccountAddBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Four is the number of observed slots (0 to 3) used by updateRegistration and
        // onFieldChange.
        super(bindingComponent, root, 4
            );
        this.root = (android.widget.FrameLayout) bindings[0];
        this.root.setTag(null);
        this.addButton = (de.datagroup.android.view.CustomFontButton) bindings[1];
        this.addButton.setTag(null);
        this.badge = (android.widget.TextView) bindings[2];
        this.badge.setTag(null);
        this.title = (de.datagroup.android.view.CustomFontTextView) bindings[3];
        this.title.setTag(null);
        setRootTag(root);
        // Sets the flags to 0x20 so that the first executeBindings pass treats every value as
        // dirty.
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copying and clearing under the lock means a change that arrives during this pass sets
        // fresh bits for the next pass instead of being wiped at the end.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        final ThemeViewModel account = this.account;
        final AccountOverviewViewModel.AccountActionItem item = this.item;
        AccountAddClickListener androidViewViewOnClickListener = null;
        ColorStateList accountButtonTextColor = null;
        Drawable accountButtonBackground = null;
        boolean itemChecked = false;
        boolean itemSelected = false;
        boolean notSelected = false;
        java.lang.String titleString = null;
        int titleVisibility = 0;
        int badgeVisibility = 0;
        int addButtonVisibility = 0;

        // 0x27 is the union of the two account masks below. 0x23 (primary color field, account,
        // all) drives the text color, and 0x26 (account, background field, all) drives the
        // background. A change to one field therefore never rereads the other.
        if ((dirtyFlags & 0x27L) != 0) {
            if ((dirtyFlags & 0x23L) != 0) {
                ObservableField<ColorStateList> accountButtonTextColorField = null;
                if (account != null) {
                    // read account.primaryColorStates
                    accountButtonTextColorField = account.primaryColorStates;
                }
                // Re-registering slot 0 on every pass makes it observe whichever field the current
                // account exposes; a null account leaves accountButtonTextColor null.
                updateRegistration(0, accountButtonTextColorField);
                if (accountButtonTextColorField != null) {
                    accountButtonTextColor = accountButtonTextColorField.get();
                }
            }
            if ((dirtyFlags & 0x26L) != 0) {
                ObservableField<Drawable> accountButtonBackgroundField = null;
                if (account != null) {
                    // read account.buttonBackground
                    accountButtonBackgroundField = account.buttonBackground;
                }
                updateRegistration(2, accountButtonBackgroundField);
                if (accountButtonBackgroundField != null) {
                    accountButtonBackground = accountButtonBackgroundField.get();
                }
            }
        }
        if ((dirtyFlags & 0x38L) != 0) {
            if ((dirtyFlags & 0x28L) != 0) {
                // With a null item, itemChecked stays false and the listener stays null. The title
                // then shows the edit-accounts string and both views lose their click listener.
                if (item != null) {
                    // read item.checked
                    itemChecked = item.isChecked();
                    // setItem returns null for a null item, so the listener is non-null only
                    // together with an item.
                    androidViewViewOnClickListener = (((clickListener == null) ? (clickListener = new AccountAddClickListener()) : clickListener).setItem(item));
                }
                if(itemChecked) {
                    dirtyFlags |= 0x800L;
                } else {
                    dirtyFlags |= 0x400L;
                }
                // read item.checked ? add account : edit accounts
                titleString = itemChecked ? title.getResources().getString(R.string.my_account_overview_add_account) : title.getResources().getString(R.string.my_account_overview_edit_accounts);
            }
            // The selected flag is read whenever item, item.selected or all is dirty, because
            // visibility depends on it even when only 0x10 changed.
            if (item != null) {
                // read item.selected
                itemSelected = item.isSelected();
            }
            // These bits, and the ones below, go only into the local copy; they record which
            // branch was taken and feed the 0x240 test further down.
            if(itemSelected) {
                dirtyFlags |= 0x80L;
                dirtyFlags |= 0x8000L;
            } else {
                dirtyFlags |= 0x40L;
                dirtyFlags |= 0x4000L;
            }
            // read item.selected ? View.VISIBLE : View.GONE
            titleVisibility = itemSelected ? View.VISIBLE : View.GONE;
            // read !item.selected
            notSelected = !itemSelected;
            if(notSelected) {
                dirtyFlags |= 0x200L;
            } else {
                dirtyFlags |= 0x100L;
            }
        }
        // 0x40 and 0x200 are set only when the item is not selected, so itemChecked is reread here
        // exactly when it affects visibility. For example, when only 0x10 was dirty, the block
        // above skipped isChecked. When the item is selected, checked changes no visibility and is
        // left as read.
        if ((dirtyFlags & 0x240L) != 0) {
            if (item != null) {
                // read item.checked
                itemChecked = item.isChecked();
            }
            if ((dirtyFlags & 0x28L) != 0) {
                if(itemChecked) {
                    dirtyFlags |= 0x800L;
                } else {
                    dirtyFlags |= 0x400L;
                }
            }
        }
        if ((dirtyFlags & 0x38L) != 0) {
            // read item.selected || item.checked
            boolean selectedOrChecked = itemSelected ? true : itemChecked;
            // read !item.selected && item.checked
            boolean notSelectedAndChecked = notSelected ? itemChecked : false;
            if(selectedOrChecked) {
                dirtyFlags |= 0x2000L;
            } else {
                dirtyFlags |= 0x1000L;
            }
            if(notSelectedAndChecked) {
                dirtyFlags |= 0x20000L;
            } else {
                dirtyFlags |= 0x10000L;
            }
            // read (item.selected || item.checked) ? View.GONE : View.VISIBLE
            badgeVisibility = selectedOrChecked ? View.GONE : View.VISIBLE;
            // read (!item.selected && item.checked) ? View.VISIBLE : View.GONE
            addButtonVisibility = notSelectedAndChecked ? View.VISIBLE : View.GONE;
        }
        // batch finished
        if ((dirtyFlags & 0x26L) != 0) {
            ViewBindingAdapter.setBackground(this.addButton, accountButtonBackground);
        }
        if ((dirtyFlags & 0x28L) != 0) {
                // The same listener goes on both the button and the title, so a tap on either
                // calls the item's onToggleClick; a null listener clears both.
                this.addButton.setOnClickListener(androidViewViewOnClickListener);
                this.title.setOnClickListener(androidViewViewOnClickListener);
                TextViewBindingAdapter.setText(this.title, titleString);
        }
        if ((dirtyFlags & 0x23L) != 0) {
            this.addButton.setTextColor(accountButtonTextColor);
        }
        if ((dirtyFlags & 0x38L) != 0) {
            this.addButton.setVisibility(addButtonVisibility);
            this.badge.setVisibility(badgeVisibility);
            this.title.setVisibility(titleVisibility);
        }
    }
    // dirty flags: 0x1 account.buttonTextColor, 0x2 account, 0x4 account.buttonBackground,
    // 0x8 item, 0x10 item.selected, 0x20 everything; higher bits mark evaluated branches
    private long mDirtyFlags = -1L;

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, because 0x20 alone already matches every mask tested in
                // executeBindings, so older bits add nothing.
                mDirtyFlags = 0x20L;
        }
        requestRebind();
    }
    
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // BR.themeVM selects account and BR.viewModel selects item. Any other id returns false, so
        // the caller knows it was not handled here.
        if (BR.themeVM == variableId) {
            setAccount((ThemeViewModel) variable);
        }
        else if (BR.viewModel == variableId) {
            setItem((AccountOverviewViewModel.AccountActionItem) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setAccount(@Nullable ThemeViewModel Account) {
        // Observing the account in slot 1 means its own BR._all notification marks 0x2, just as
        // this setter does.
        updateRegistration(1, Account);
        this.account = Account;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }
    @Override
    public void setItem(@Nullable AccountOverviewViewModel.AccountActionItem Item) {
        // Slot 3 observes the item, so onChangeItem receives both whole-item and per-property
        // notifications.
        updateRegistration(3, Item);
        this.item = Item;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The case numbers are the slot numbers given to updateRegistration; an unknown slot
        // returns false and nothing is marked.
        switch (localFieldId) {
            case 0 :
                return onChangeAccountButtonTextColor((ObservableField<ColorStateList>) object, fieldId);
            case 1 :
                return onChangeAccount((ThemeViewModel) object, fieldId);
            case 2 :
                return onChangeAccountButtonBackground((ObservableField<Drawable>) object, fieldId);
            case 3 :
                return onChangeItem((AccountOverviewViewModel.AccountActionItem) object, fieldId);
        }
        return false;
    }
    private boolean onChangeAccountButtonTextColor(ObservableField<ColorStateList> accountButtonTextColor, int fieldId) {
        // Only BR._all marks the field dirty. Any other id returns false.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
                    return true;
            }
        }
        return false;
    }
    private boolean onChangeAccount(ThemeViewModel Account, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
                    return true;
            }
        }
        return false;
    }
    private boolean onChangeAccountButtonBackground(ObservableField<Drawable> accountButtonBackground, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
                    return true;
            }
        }
        return false;
    }
    private boolean onChangeItem(AccountOverviewViewModel.AccountActionItem Item, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
                    return true;
            }
        }
        // item.selected
        if (fieldId == BR.minimizedVersion) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
                    return true;
            }
        }
        return false;
    }

    /**
     * One instance per binding forwards clicks to whichever item setItem stored last.
     */
    public static class AccountAddClickListener implements android.view.View.OnClickListener{
        private AccountOverviewViewModel.AccountActionItem value;
        public AccountAddClickListener setItem(AccountOverviewViewModel.AccountActionItem value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            // value is non-null here, because executeBindings attaches this listener only when
            // setItem returned it, and setItem returns it only for a non-null item.
            this.value.onToggleClick(arg0);
        }
    }
}
