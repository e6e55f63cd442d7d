/*
 * Drives one account row from a theme model and an AccountRowItem. Setters and property callbacks
 * only OR bits into dirtyFlags under the lock and request a rebind. executeBindings then reads the
 * account's status, subtitle, active, selected, locked and label values for the dirty bits. It
 * derives colors, the icon drawable, paddings, visibilities, focus and click handlers, and writes
 * only the views whose masks meet the snapshot. Three observable slots are kept: 0 the theme
 * model, 1 its primaryColor, and 2 the account.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.adapters.Converters;

import android.databinding.DataBindingComponent;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.datagroup.android.view.TintableImageView;
import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.binding.ImageBindings;
import de.lorbevex.ekz.onleihe.binding.ImageTintUtils;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.accounts.AccountOverviewViewModel;

public class ListItemMyAccountAccountBindingImpl extends ListItemMyAccountAccountBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    /**
     * The click handlers are created once and re-pointed at the current account on each bind, so a
     * reused row keeps the same instances.
     */
    private ActionOneClickListener firstClickListener;
    private ActionTwoClickListener secondClickListener;
    /**
     * Bits 0x1 to 0x800 mark inputs: model, primary color, account, each account property and
     * invalidate-all. Higher bits are set only on the local copy inside executeBindings, to record
     * which branch of a condition was taken.
     */
    private long dirtyFlags = -1L;
    private final LinearLayout headerLayout;
    private final FrameLayout focusContainer;
    private final LinearLayout contentLayout;
    private final TextView userIdView;

    public ListItemMyAccountAccountBindingImpl(DataBindingComponent bindingComponent, View view) {
        // Eight tagged views are mapped. Indices 3 to 7 are the name, user id, email, icon and
        // action views, and 0 to 2 are the header, focus and content containers.
        this(bindingComponent, view, ViewDataBinding.mapBindings(bindingComponent, view, 8, sIncludes, sViewsWithIds));
    }

    private ListItemMyAccountAccountBindingImpl(DataBindingComponent bindingComponent, View view, Object[] bindings) {
        // 0x3 is the number of observable slots: the model, its primary color and the account.
        super(bindingComponent, view, 0x3, (ImageButton) bindings[7]
            , (TintableImageView) bindings[6]
            , (TextView) bindings[3]
            , (TextView) bindings[5]
            );
        this.actionButton.setTag(null);
        this.selectedIcon.setTag(null);
        this.headerLayout = (LinearLayout) bindings[0];
        this.headerLayout.setTag(null);
        this.focusContainer = (FrameLayout) bindings[1];
        this.focusContainer.setTag(null);
        this.contentLayout = (LinearLayout) bindings[2];
        this.contentLayout.setTag(null);
        this.userIdView = (TextView) bindings[4];
        this.userIdView.setTag(null);
        this.nameView.setTag(null);
        this.emailView.setTag(null);
        this.setRootTag(view);
        this.invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Bit 0x800 is in every mask tested against the input bits, so this alone rebinds
            // every view.
            dirtyFlags = 0x800L;
        }
        this.requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        if (BR.themeVM == variableId) {
            setModel((ThemeViewModel) variable);
        } else if (BR.viewModel == variableId) {
            setAccount((AccountOverviewViewModel.AccountRowItem) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setModel(ThemeViewModel model) {
        // Slot 0 observes the model, so a whole-object change sets bit 0x1 through onChangeModel;
        // a null model drops the previous registration.
        this.updateRegistration(0x0, model);
        this.model = model;
        synchronized(this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }

    @Override
    public void setAccount(AccountOverviewViewModel.AccountRowItem account) {
        // Slot 2 observes the account, and its property changes arrive in onChangeAccount.
        this.updateRegistration(0x2, account);
        this.account = account;
        synchronized(this) {
            dirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Returning true tells the base class a rebind is needed; an unknown slot or property id
        // returns false and nothing is redrawn.
        switch (localFieldId) {
            case 0 :
                return onChangeModel((ThemeViewModel) object, fieldId);
            case 1 :
                return onChangeModelCount((ObservableInt) object, fieldId);
            case 2 :
                return onChangeAccount((AccountOverviewViewModel.AccountRowItem) object, fieldId);
        }
        return false;
    }

    private boolean onChangeModel(ThemeViewModel Model, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                dirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeModelCount(ObservableInt ModelCount, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                dirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    // maps property ids of the account row to the dirty bits of the bindings that read them
    private boolean onChangeAccount(AccountOverviewViewModel.AccountRowItem Account, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                dirtyFlags |= 0x4L;
            }
            return true;
        } else if (fieldId == BR.minimizedVersion) {
            synchronized(this) {
                dirtyFlags |= 0x8L;
            }
            return true;
        } else if (fieldId == BR.activeAccount) {
            // activeAccount marks two bits. 0x10 re-evaluates focus and the remove handler (mask
            // 0x81C), and 0x200 re-evaluates the tint colors and icon (masks 0xA07 and 0xA04).
            synchronized(this) {
                dirtyFlags |= 0x210L;
            }
            return true;
        } else if (fieldId == BR.inAlertDialog) {
            synchronized(this) {
                dirtyFlags |= 0x20L;
            }
            return true;
        } else if (fieldId == BR.libraryName) {
            synchronized(this) {
                dirtyFlags |= 0x40L;
            }
            return true;
        } else if (fieldId == BR.individualUsername) {
            synchronized(this) {
                dirtyFlags |= 0x80L;
            }
            return true;
        } else if (fieldId == BR.accountName) {
            synchronized(this) {
                dirtyFlags |= 0x100L;
            }
            return true;
        } else if (fieldId == BR.reservationEMail) {
            synchronized(this) {
                dirtyFlags |= 0x400L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Taking the flags under the lock and zeroing them lets changes made during this pass
            // queue a new one.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        ThemeViewModel model = this.model;
        AccountOverviewViewModel.AccountRowItem account = this.account;
        java.lang.String accountStatus = null;
        boolean accountStatusIsNull = false;
        int nameViewVisibility = 0;
        java.lang.String emailText = null;
        boolean accountIsActive = false;
        Drawable selectedIconDrawable = null;
        ActionOneClickListener openClickListener = null;
        ActionTwoClickListener removeClickListener = null;
        boolean accountIsSelected = false;
        int selectedIconGravity = 0;
        int actionVisibility = 0;
        float contentPaddingStart = 0.0f;
        float contentPaddingEnd = 0.0f;
        java.lang.String accountLabel = null;
        boolean accountLabelIsNull = false;

        // 0xFFF covers every input bit, so the derived-value steps below run only when at least
        // one input changed.
        if ((dirtyFlags & 0xFFFL) != 0) {

            // Status feeds the name view's text and visibility. It is re-read for account,
            // libraryName or invalidate-all changes (bits 0x4, 0x40, 0x800).
            long statusDirty = dirtyFlags & 0x844L;
            if (statusDirty != 0) {
                if (account != null) {
                    // read account.status
                    accountStatus = account.getStatus();
                }
                // read TextUtils.isEmpty(account.status)
                boolean accountStatusIsEmpty = TextUtils.isEmpty(accountStatus);
                // read account.status == null
                accountStatusIsNull = accountStatus == null;
                if (statusDirty != 0) {
                    if (accountStatusIsEmpty) {
                        dirtyFlags |= 0x2000L;
                    } else {
                        dirtyFlags |= 0x1000L;
                    }
                }
                if ((dirtyFlags & 0x844L) != 0) {
                    if (accountStatusIsNull) {
                        dirtyFlags |= 0x20000000L;
                    } else {
                        dirtyFlags |= 0x10000000L;
                    }
                }


                // read TextUtils.isEmpty(account.status) ? View.GONE : View.VISIBLE
                nameViewVisibility = ((accountStatusIsEmpty)) ? View.GONE : View.VISIBLE;
            }
            if ((dirtyFlags & 0xC04L) != 0) {
                CharSequence accountSubtitle = null;
                if (account != null) {
                    // read account.subtitle
                    accountSubtitle = account.getSubtitle();
                }
                // The subtitle is the argument of the reservation e-mail format string; with no
                // account, null is passed as that argument.
                emailText = emailView.getResources().getString(R.string.my_account_overview_account_reservation_email_format, accountSubtitle);
            }
            // Mask 0xA07 includes the model and primary color bits because the active flag chooses
            // between the theme color and a fixed grey.
            long activeDirty = dirtyFlags & 0xA07L;
            if (activeDirty != 0) {
                if (account != null) {
                    // read account.active
                    accountIsActive = account.isActive();
                }
                if (activeDirty != 0) {
                    if (accountIsActive) {
                        // The true branch sets 0x200000 and 0x2000000, which together form the
                        // 0x2200000 test below, so the theme's primary color is read only for an
                        // active account.
                        dirtyFlags |= 0x200000L;
                        dirtyFlags |= 0x2000000L;
                    } else {
                        dirtyFlags |= 0x100000L;
                        dirtyFlags |= 0x1000000L;
                    }
                }
                if ((dirtyFlags & 0xA04L) != 0) {
                    if (accountIsActive) {
                        dirtyFlags |= 0x200000000L;
                    } else {
                        dirtyFlags |= 0x100000000L;
                    }
                }
                if ((dirtyFlags & 0xA04L) != 0) {
                    // read account.active ? drawable.ic_selected : drawable.ic_deselected
                    selectedIconDrawable = ((accountIsActive)) ? getDrawableFromResource(selectedIcon, R.drawable.ic_selected) : getDrawableFromResource(selectedIcon, R.drawable.ic_deselected);
                }
            }
            // With no account the listener stays null, so the action button's click handler is
            // cleared.
            if ((dirtyFlags & 0x804L) != 0 && account != null) {
                if (firstClickListener == null) {
                    firstClickListener = new ActionOneClickListener();
                }
                openClickListener = firstClickListener.setValue(account);
            }
            // The selected flag drives icon gravity, the visibility of the action and email views,
            // and focusability; the remove handler is refreshed in the same step.
            if ((dirtyFlags & 0x81CL) != 0) {
                if (account != null) {
                    if (secondClickListener == null) {
                        secondClickListener = new ActionTwoClickListener();
                    }
                    removeClickListener = secondClickListener.setValue(account);
                    // read account.selected
                    accountIsSelected = account.isSelected();
                }
                if ((dirtyFlags & 0x80CL) != 0) {
                    if (accountIsSelected) {
                        dirtyFlags |= 0x80000L;
                        dirtyFlags |= 0x80000000L;
                    } else {
                        dirtyFlags |= 0x40000L;
                        dirtyFlags |= 0x40000000L;
                    }
                }
                if ((dirtyFlags & 0x81CL) != 0) {
                    if (accountIsSelected) {
                        // 0x4000000 marks an unselected row and gates the inactive check further
                        // down.
                        dirtyFlags |= 0x8000000L;
                    } else {
                        dirtyFlags |= 0x4000000L;
                    }
                }
                if ((dirtyFlags & 0x80CL) != 0) {
                    // gravity CENTER (17) when selected, TOP (48) otherwise
                    selectedIconGravity = ((accountIsSelected)) ? 17 : 48;
                    actionVisibility = ((accountIsSelected)) ? View.GONE : View.VISIBLE;
                }
            }
            // Padding follows the account's isLocked() value. True uses the alert-dialog start and
            // end margins, and false uses margin_violet on both sides.
            long removableDirty = dirtyFlags & 0x824L;
            if (removableDirty != 0) {
                boolean accountRemovable = false;
                if (account != null) {
                    // read account.removable
                    accountRemovable = account.isLocked();
                }
                if (removableDirty != 0) {
                    if (accountRemovable) {
                        dirtyFlags |= 0x20000L;
                        dirtyFlags |= 0x800000L;
                    } else {
                        dirtyFlags |= 0x10000L;
                        dirtyFlags |= 0x400000L;
                    }
                }


                // read account.removable ? @dimen/margin_alert_dialog_start : @dimen/margin_violet
                contentPaddingStart = (accountRemovable) ? contentLayout.getResources().getDimension(R.dimen.margin_alert_dialog_start) : contentLayout.getResources().getDimension(R.dimen.margin_violet);
                // read account.removable ? @dimen/margin_alert_dialog_end : @dimen/margin_violet
                contentPaddingEnd = (accountRemovable) ? contentLayout.getResources().getDimension(R.dimen.margin_alert_dialog_end) : contentLayout.getResources().getDimension(R.dimen.margin_violet);
            }
            // A null label sets 0x8000, and that is the only case in which the user id is
            // formatted from the account number.
            long labelDirty = dirtyFlags & 0x984L;
            if (labelDirty != 0) {
                if (account != null) {
                    // read account.label
                    accountLabel = account.getLabel();
                }
                // read account.label == null
                accountLabelIsNull = accountLabel == null;
                if (labelDirty != 0) {
                    if (accountLabelIsNull) {
                        dirtyFlags |= 0x8000L;
                    } else {
                        dirtyFlags |= 0x4000L;
                    }
                }
            }
        }
        int modelPrimaryColorValue = 0;
        if ((dirtyFlags & 0x2200000L) != 0) {
            ObservableInt modelPrimaryColor = null;
            if (model != null) {
                // read model.primaryColor
                modelPrimaryColor = model.primaryColor;
            }
            // Registers slot 1 on the current ObservableInt so later color changes set bit 0x2. If
            // the model or its color is null, the color value stays 0.
            updateRegistration(1, modelPrimaryColor);
            if (modelPrimaryColor != null) {
                modelPrimaryColorValue = modelPrimaryColor.get();
            }
        }
        java.lang.String userIdText = null;
        if ((dirtyFlags & 0x8000L) != 0) {
            java.lang.String accountNumber = null;
            if (account != null) {
                // read account.number
                accountNumber = account.getNumber();
            }
            // Example: with no label and account number 123, the user id view shows the user-id
            // format string filled with 123.
            userIdText = userIdView.getResources().getString(R.string.my_account_overview_account_user_id_format, accountNumber);
        }
        boolean accountIsInactive = false;
        // Computed only for an unselected row; a missing account counts as inactive.
        if ((dirtyFlags & 0x4000000L) != 0) {
            // read !account.active
            accountIsInactive = account != null ? !account.isActive() : true;
        }
        long nameDirty = dirtyFlags & 0x844L;
        java.lang.String nameText = null;
        if (nameDirty != 0) {
            // read account.status == null ? "" : account.status
            nameText = (accountStatusIsNull) ? "" : accountStatus;
        }
        long userIdDirty = dirtyFlags & 0x984L;
        if (userIdDirty != 0) {
            // the label replaces the formatted user id when it is set
            if (!accountLabelIsNull) {
                userIdText = accountLabel;
            }
        } else {
            userIdText = null;
        }
        long colorDirty = dirtyFlags & 0xA07L;
        int selectedIconTint = 0;
        int userIdTextColor = 0;
        if (colorDirty != 0) {
            // Active rows use the theme color for both the icon tint and the user id text, and
            // that color is 0 when no model or color is set. Inactive rows use
            // textColor_lightGrey2 for both.
            selectedIconTint = ((accountIsActive)) ? modelPrimaryColorValue : getColorFromResource(selectedIcon, R.color.textColor_lightGrey2);
            userIdTextColor = (!accountIsActive) ? getColorFromResource(userIdView, R.color.textColor_lightGrey2) : modelPrimaryColorValue;
        }
        long focusDirty = dirtyFlags & 0x81CL;
        boolean focusable = false;
        if (focusDirty != 0) {
            // Focusable when selected, or when unselected and inactive; an unselected active row
            // is neither focusable nor clickable.
            focusable = accountIsSelected ? true : accountIsInactive;
        }
        if ((dirtyFlags & 0x804L) != 0) {

            this.actionButton.setOnClickListener(openClickListener);
        }
        if ((dirtyFlags & 0x80CL) != 0) {

            this.actionButton.setVisibility(actionVisibility);
            ImageTintUtils.setImageTintRes(this.selectedIcon, selectedIconGravity);
            this.emailView.setVisibility(actionVisibility);
        }
        if ((dirtyFlags & 0xA04L) != 0) {

            android.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.selectedIcon, selectedIconDrawable);
        }
        if (colorDirty != 0) {

            ImageBindings.setImageTint(this.selectedIcon, Converters.convertColorToColorStateList(selectedIconTint));
            userIdView.setTextColor(userIdTextColor);
        }
        if (focusDirty != 0) {

            focusContainer.setFocusable(focusable);
            // Installs the remove handler and then sets clickable to the same flag as focus.
            android.databinding.adapters.ViewBindingAdapter.setOnClick(this.focusContainer, removeClickListener, focusable);
        }
        if ((0x824L & dirtyFlags) != 0) {

            // The padding values are pixel sizes from getDimension.
            android.databinding.adapters.ViewBindingAdapter.setPaddingEnd(this.contentLayout, contentPaddingEnd);
            android.databinding.adapters.ViewBindingAdapter.setPaddingStart(this.contentLayout, contentPaddingStart);
        }
        if (userIdDirty != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.userIdView, userIdText);
        }
        if (nameDirty != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.nameView, nameText);
            // An empty or null status hides the name view; its text is set in either case.
            this.nameView.setVisibility(nameViewVisibility);
        }
        if ((dirtyFlags & 0xC04L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.emailView, emailText);
        }
    }
    public static class ActionOneClickListener implements View.OnClickListener {
            private AccountOverviewViewModel.AccountRowItem account;
        @Override
        public void onClick(View view) {
            // Relies on setValue having stored a non-null account before this listener was
            // attached.
            this.account.onOpenClick(view);
        }
        public ActionOneClickListener setValue(AccountOverviewViewModel.AccountRowItem accountRowItem) {
            this.account = accountRowItem;
            // Returning null for a null account lets the caller clear the view's handler with the
            // same call.
            return accountRowItem == null ? null : this;
        }
    }
    public static class ActionTwoClickListener implements View.OnClickListener {
            private AccountOverviewViewModel.AccountRowItem account;
        @Override
        public void onClick(View view) {
            this.account.onRemoveClick(view);
        }
        public ActionTwoClickListener setValue(AccountOverviewViewModel.AccountRowItem accountRowItem) {
            this.account = accountRowItem;
            return accountRowItem == null ? null : this;
        }
    }
}
