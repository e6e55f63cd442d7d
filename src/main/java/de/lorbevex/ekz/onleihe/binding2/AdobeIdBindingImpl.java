/*
 * Binds the Adobe ID row, its buttons and an included registration-fields layout to a LoginItem
 * and a ThemeViewModel. Setters and observer callbacks OR bits into mDirtyFlags under the lock and
 * then request a rebind. executeBindings takes and clears those bits, reads the account's three
 * observable style fields and the item's properties whose masks match, sets the views, and ends by
 * running the included binding. Five observed slots tie sources to bits: 0 primary color, 1
 * account, 2 secondary color, 3 background, 4 item. The include's pending state and invalidation
 * are folded into this binding's.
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
import de.lorbevex.ekz.onleihe.binding.TextViewBindings;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.accounts.AccountOverviewViewModel;

public class AdobeIdBindingImpl extends AdobeIdBinding2  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Eight binding slots in total. The include inside the view at index 1 uses
        // layout_adobe_registration_fields, and its binding lands in slot 7.
        sIncludes = new ViewDataBinding.IncludedLayouts(8);
        sIncludes.setIncludes(1, new String[] {"layout_adobe_registration_fields"}, new int[] {7}, new int[] {R.layout.layout_adobe_registration_fields});
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final android.widget.LinearLayout container;
    @NonNull
    private final android.widget.LinearLayout buttonBar;
    @NonNull
    private final LoginBindingBase registrationFields;
    @NonNull
    private final android.widget.TextView titleText;
    // listeners
    private CheckClickListener checkClickListener;
    private LogoutClickListener logoutClickListener;
    private ArrowClickListener arrowClickListener;
    // views
    @NonNull
    private final android.widget.TextView descriptionText;
    @NonNull
    private final de.datagroup.android.view.CustomFontButton arrowButton;
    @NonNull
    private final de.datagroup.android.view.CustomFontButton checkButton;
    @NonNull
    private final de.datagroup.android.view.CustomFontButton logoutButton;

    public AdobeIdBindingImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Eight mapped slots cover the seven views and the included binding.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private AdobeIdBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Five is the observed-slot count (onFieldChange cases 0 to 4); it is separate from the
        // eight mapped view slots.
        super(bindingComponent, root, 5
            );
        this.container = (android.widget.LinearLayout) bindings[0];
        this.container.setTag(null);
        this.buttonBar = (android.widget.LinearLayout) bindings[1];
        this.buttonBar.setTag(null);
        this.registrationFields = (
            LoginBindingBase) bindings[7];
        // Marks the include as contained in this binding; its own pass is run explicitly at the
        // end of executeBindings.
        setContainedBinding(this.registrationFields);
        this.titleText = (android.widget.TextView) bindings[2];
        this.titleText.setTag(null);
        this.descriptionText = (android.widget.TextView) bindings[3];
        this.descriptionText.setTag(null);
        this.arrowButton = (de.datagroup.android.view.CustomFontButton) bindings[4];
        this.arrowButton.setTag(null);
        this.checkButton = (de.datagroup.android.view.CustomFontButton) bindings[5];
        this.checkButton.setTag(null);
        this.logoutButton = (de.datagroup.android.view.CustomFontButton) bindings[6];
        this.logoutButton.setTag(null);
        setRootTag(root);
        // Sets 0x100 and also invalidates the include, so the first pass sets every view here and
        // in the include.
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Snapshotting and clearing under the lock means changes that arrive during this pass
            // set bits for the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        final ThemeViewModel account = this.account;
        final AccountOverviewViewModel.LoginItem item = this.item;
        CheckClickListener androidViewViewOnClickListener1 = null;
        ArrowClickListener androidViewViewOnClickListener = null;
        LogoutClickListener androidViewViewOnClickListener2 = null;
        ColorStateList accountButtonTextColor = null;
        ColorStateList accountSecondaryButtonTextColor = null;
        Drawable accountButtonBackground = null;
        boolean itemRemembered = false;
        java.lang.String stringValueForUsername = null;
        int activatedVisibility = 0;
        int notActivatedVisibility = 0;

        // 0x10f is the union of the three account masks: 0x103 primary text color, 0x106 secondary
        // text color and 0x10a button background. Each mask includes the account bit 0x2 and
        // 0x100. Replacing the account rereads all three, while a change to one field rereads only
        // that field.
        if ((dirtyFlags & 0x10fL) != 0) {
            if ((dirtyFlags & 0x103L) != 0) {
                ObservableField<ColorStateList> accountButtonTextColorField = null;
                if (account != null) {
                    // read account.primaryColorStates
                    accountButtonTextColorField = account.primaryColorStates;
                }
                // Re-registering slot 0 on each pass observes whichever field the current account
                // exposes; a null account leaves the color null.
                updateRegistration(0, accountButtonTextColorField);
                if (accountButtonTextColorField != null) {
                    accountButtonTextColor = accountButtonTextColorField.get();
                }
            }
            if ((dirtyFlags & 0x106L) != 0) {
                ObservableField<ColorStateList> accountSecondaryButtonTextColorField = null;
                if (account != null) {
                    // read account.secondaryColorStates
                    accountSecondaryButtonTextColorField = account.secondaryColorStates;
                }
                updateRegistration(2, accountSecondaryButtonTextColorField);
                if (accountSecondaryButtonTextColorField != null) {
                    accountSecondaryButtonTextColor = accountSecondaryButtonTextColorField.get();
                }
            }
            if ((dirtyFlags & 0x10aL) != 0) {
                ObservableField<Drawable> accountButtonBackgroundField = null;
                if (account != null) {
                    // read account.buttonBackground
                    accountButtonBackgroundField = account.buttonBackground;
                }
                updateRegistration(3, accountButtonBackgroundField);
                if (accountButtonBackgroundField != null) {
                    accountButtonBackground = accountButtonBackgroundField.get();
                }
            }
        }
        // 0x1f0 covers the item bit, its three property bits and 0x100. Each inner test adds only
        // the property bit it needs. For example, a BR.activationEmail notice sets 0x40, which
        // matches only 0x150, so only the username is reread and only the description text
        // changes.
        if ((dirtyFlags & 0x1f0L) != 0) {
            // A null item leaves itemRemembered false, which disables the check button.
            if ((dirtyFlags & 0x190L) != 0 && item != null) {
                // read item.remembered
                itemRemembered = item.isRemembered();
            }
            if ((dirtyFlags & 0x130L) != 0) {
                boolean itemActivated = false;
                if (item != null) {
                    // read item.activated
                    itemActivated = item.isActivated();
                }
                // A null item counts as not activated: the check button shows, and the title,
                // description and logout button are hidden.
                if(itemActivated) {
                    dirtyFlags |= 0x400L;
                    dirtyFlags |= 0x1000L;
                } else {
                    dirtyFlags |= 0x200L;
                    dirtyFlags |= 0x800L;
                }
                // read item.activated ? View.VISIBLE : View.GONE
                activatedVisibility = itemActivated ? View.VISIBLE : View.GONE;
                // read item.activated ? View.GONE : View.VISIBLE
                notActivatedVisibility = itemActivated ? View.GONE : View.VISIBLE;
            }
            if ((dirtyFlags & 0x150L) != 0 && item != null) {
                // read item.username
                stringValueForUsername = item.getUsername();
            }
            // All three listeners depend only on the item, so they are rebuilt together; a null
            // item leaves all three null and the buttons lose their click handling.
            if ((dirtyFlags & 0x110L) != 0 && item != null) {
                androidViewViewOnClickListener1 = (((checkClickListener == null) ? (checkClickListener = new CheckClickListener()) : checkClickListener).setItem(item));
                androidViewViewOnClickListener2 = (((logoutClickListener == null) ? (logoutClickListener = new LogoutClickListener()) : logoutClickListener).setItem(item));
                androidViewViewOnClickListener = (((arrowClickListener == null) ? (arrowClickListener = new ArrowClickListener()) : arrowClickListener).setItem(item));
            }
        }
        // batch finished
        if ((dirtyFlags & 0x102L) != 0) {
                // The include receives the whole account rather than its fields. It is refreshed
                // when the account is replaced or everything is invalidated, but not when only one
                // of the account's observable fields changes.
                this.registrationFields.setAppearance(account);
        }
        if ((dirtyFlags & 0x110L) != 0) {
                this.registrationFields.setLogin(item);
                // The arrow, check and logout buttons reach the item's onHelpClick, onLoginClick
                // and onForgotClick through the listener classes below.
                this.arrowButton.setOnClickListener(androidViewViewOnClickListener);
                this.checkButton.setOnClickListener(androidViewViewOnClickListener1);
                this.logoutButton.setOnClickListener(androidViewViewOnClickListener2);
        }
        if ((dirtyFlags & 0x130L) != 0) {
            // Example: activated true shows the title, description and logout button and hides the
            // check button; activated false does the reverse.
            this.titleText.setVisibility(activatedVisibility);
            this.descriptionText.setVisibility(activatedVisibility);
            this.checkButton.setVisibility(notActivatedVisibility);
            this.logoutButton.setVisibility(activatedVisibility);
        }
        if ((dirtyFlags & 0x150L) != 0) {
                TextViewBindingAdapter.setText(this.descriptionText, stringValueForUsername);
        }
        if ((dirtyFlags & 0x106L) != 0) {
                this.arrowButton.setTextColor(accountSecondaryButtonTextColor);
                // The same secondary color list sets both the text color and the left icon's tint,
                // so the two stay matched.
                TextViewBindings.setLeftDrawableTint(this.arrowButton, R.drawable.ic_arrow_right, accountSecondaryButtonTextColor);
        }
        if ((dirtyFlags & 0x10aL) != 0) {
                ViewBindingAdapter.setBackground(this.checkButton, accountButtonBackground);
                ViewBindingAdapter.setBackground(this.logoutButton, accountButtonBackground);
        }
        if ((dirtyFlags & 0x190L) != 0) {
            this.checkButton.setEnabled(itemRemembered);
        }
        // The check and logout buttons share the primary color list for both their text and their
        // icon tint.
        if ((dirtyFlags & 0x103L) != 0) {
                this.checkButton.setTextColor(accountButtonTextColor);
                TextViewBindings.setLeftDrawableTint(this.checkButton, R.drawable.ic_check, accountButtonTextColor);
                this.logoutButton.setTextColor(accountButtonTextColor);
                TextViewBindings.setLeftDrawableTint(this.logoutButton, R.drawable.ic_logout, accountButtonTextColor);
        }
        // Runs after setAppearance and setLogin, so the include binds with the values just passed
        // to it.
        executeBindingsOn(this.registrationFields);
    }
    // dirty flags: 0x1 account.buttonTextColor, 0x2 account, 0x4 account.secondaryButtonTextColor,
    // 0x8 account.buttonBackground, 0x10 item, 0x20-0x80 item properties, 0x100 everything;
    // higher bits mark evaluated branches
    private long mDirtyFlags = -1L;

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns 0x100, which is in every top-level mask, and invalidates the include so
                // both rebind in full.
                mDirtyFlags = 0x100L;
        }
        registrationFields.invalidateAll();
        requestRebind();
    }
    
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in the include counts as pending here, because this binding runs the
        // include's pass; that check is made outside the lock.
        if (registrationFields.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // BR.themeVM sets the account and BR.viewModel sets the item; any other id returns false,
        // so the caller knows it was not handled.
        if (BR.themeVM == variableId) {
            setAccount((ThemeViewModel) variable);
        }
        else if (BR.viewModel == variableId) {
            setItem((AccountOverviewViewModel.LoginItem) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setAccount(@Nullable ThemeViewModel Account) {
        // Observing the account in slot 1 lets its own BR._all notification mark 0x2, just as this
        // setter does.
        updateRegistration(1, Account);
        this.account = Account;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }
    @Override
    public void setItem(@Nullable AccountOverviewViewModel.LoginItem Item) {
        // Slot 4 observes the item, so onChangeItem receives its whole-item and per-property
        // notifications.
        updateRegistration(4, Item);
        this.item = Item;
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Case numbers are the slot numbers given to updateRegistration; an unknown slot returns
        // false.
        switch (localFieldId) {
            case 0 :
                return onChangeAccountButtonTextColor((ObservableField<ColorStateList>) object, fieldId);
            case 1 :
                return onChangeAccount((ThemeViewModel) object, fieldId);
            case 2 :
                return onChangeAccountSecondaryButtonTextColor((ObservableField<ColorStateList>) object, fieldId);
            case 3 :
                return onChangeAccountButtonBackground((ObservableField<Drawable>) object, fieldId);
            case 4 :
                return onChangeItem((AccountOverviewViewModel.LoginItem) object, fieldId);
        }
        return false;
    }
    private boolean onChangeAccountButtonTextColor(ObservableField<ColorStateList> accountButtonTextColor, int fieldId) {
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
    private boolean onChangeAccountSecondaryButtonTextColor(ObservableField<ColorStateList> accountSecondaryButtonTextColor, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
                    return true;
            }
        }
        return false;
    }
    private boolean onChangeAccountButtonBackground(ObservableField<Drawable> accountButtonBackground, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
                    return true;
            }
        }
        return false;
    }
    private boolean onChangeItem(AccountOverviewViewModel.LoginItem Item, int fieldId) {
        // BR._all marks the whole item, 0x10, which is in every item mask, so listeners,
        // visibility, text and enabled state are all recomputed.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
                    return true;
            }
        }
        // item.activated
        if (fieldId == BR.activated) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
                    return true;
            }
        }
        // item.username
        if (fieldId == BR.activationEmail) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
                    return true;
            }
        }
        // item.remembered
        if (fieldId == BR.activateEnabled) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
                    return true;
            }
        }
        return false;
    }

    /**
     * Each listener is attached only while it holds a non-null item, because its setItem returns
     * null otherwise; that keeps value non-null in onClick.
     */
    public static class ArrowClickListener implements android.view.View.OnClickListener{
        private AccountOverviewViewModel.LoginItem value;
        public ArrowClickListener setItem(AccountOverviewViewModel.LoginItem value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            this.value.onHelpClick(arg0);
        }
    }
    public static class CheckClickListener implements android.view.View.OnClickListener{
        private AccountOverviewViewModel.LoginItem value;
        public CheckClickListener setItem(AccountOverviewViewModel.LoginItem value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            this.value.onLoginClick(arg0);
        }
    }
    public static class LogoutClickListener implements android.view.View.OnClickListener{
        private AccountOverviewViewModel.LoginItem value;
        public LogoutClickListener setItem(AccountOverviewViewModel.LoginItem value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            this.value.onForgotClick(arg0);
        }
    }
}
