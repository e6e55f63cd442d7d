/*
 * Keeps the reservation-email edit form in step with two observable models: ThemeViewModel
 * supplies the field background and primary color, and ReservationEmailViewModel supplies the
 * account label, both email texts, the busy and authentication state and the placeholder model.
 * Each observed object reports changes through onFieldChange, which turns them into bits of
 * dirtyFlags. executeBindings takes and clears those bits and updates only the views whose mask
 * overlaps them. Bit 0x2000, set by invalidateAll, is part of every mask and so forces a full
 * pass. Text typed into the two inputs flows back into the view model, and the two dialog buttons
 * reach cancel or sendReservationEmail through onItemClick.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.adapters.Converters;

import android.databinding.DataBindingComponent;
import android.databinding.InverseBindingListener;
import android.databinding.ObservableField;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.databinding.adapters.ViewBindingAdapter;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.listeners.ViewClickListener;
import de.lorbevex.ekz.onleihe.viewmodel.ReservationEmailViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.placeholder.Placeholder;

public class EditReservationBindingImpl extends ContactFormBinding implements ViewClickListener.ClickHandler {

    /**
     * Says which slots of the 11-entry bindings array are filled by included layouts; built in the
     * static block.
     */
    private static final ViewDataBinding.IncludedLayouts includedLayouts;
    /**
     * Maps the toolbar's view id to slot 10 of the bindings array.
     */
    private static final SparseIntArray viewsWithIds;

    /**
     * Inverse listener that copies nameInput's text into formState.setPendingEmail; it is attached
     * only during the full pass.
     */
    private InverseBindingListener firstTextWatcher;
    /**
     * Inverse listener that copies mailInput's text into formState.setReservationEmail.
     */
    private InverseBindingListener secondTextWatcher;
    /**
     * Bits: 0x1 formData, 0x2 toolbar model, 0x4 background field, 0x8 primary color, 0x10 dialog
     * buttons, 0x20 formState, 0x40 placeholder, 0x80 accountName, 0x100 individualAccountName,
     * 0x200 activeAccount, 0x400 reservationEmail, 0x800 emailErrorInvisible, 0x1000 placeholder
     * visible, 0x2000 full rebind; higher bits are set only inside executeBindings.
     */
    private long dirtyFlags;
    /**
     * Built with source id 1, so a click reaches onItemClick case 1 and calls cancel.
     */
    private final View.OnClickListener cancelClickListener;
    /**
     * Built with source id 2, so a click reaches onItemClick case 2 and calls
     * sendReservationEmail.
     */
    private final View.OnClickListener saveClickListener;
    private final TextView accountLabel;
    private final LinearLayout buttonContainer;
    private final TextView emailHint;
    private final FrameLayout progressFrame;
    private final ProgressBar progressBar;
    private final LinearLayout rootLayout;

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigns instead of ORing, because 0x2000 by itself already satisfies every mask in
            // executeBindings.
            this.dirtyFlags = (long) 8192;
        }
        // The included bindings keep their own dirty state, so they have to be invalidated
        // separately.
        this.placeholderBinding.invalidateAll();
        this.dialogButtonsBinding.invalidateAll();
        this.requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if(this.dirtyFlags != 0L) {
                return true;
            }
        }

        // Work is still pending if either included binding has some, even when this binding's own
        // flags are clear.
        if(this.placeholderBinding.hasPendingBindings()) {
            return true;
        } else if(this.dialogButtonsBinding.hasPendingBindings()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        if(BR.themeVM == variableId) {
            this.setFormData((ThemeViewModel) variable);
        } else if(BR.viewModel == variableId) {
            this.setFormState((ReservationEmailViewModel) variable);
        } else {
            // An unknown id returns false, so the caller can tell the variable was not taken.
            variableSet = false;
        }

        return variableSet;
    }

    @Override
    public void setFormData(ThemeViewModel formData) {
        // Moves observation in slot 0 to the new object, so its changes arrive as onFieldChange
        // case 0; passing null only stops observing.
        this.updateRegistration(0, formData);
        this.formData = formData;
        synchronized (this) {
            this.dirtyFlags |= (long) 1;
        }

        this.notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }

    @Override
    public void setFormState(ReservationEmailViewModel formState) {
        // Slot 5 is the one onFieldChange sends to onChangeDataModel.
        this.updateRegistration(5, formState);
        this.formState = formState;
        synchronized (this) {
            this.dirtyFlags |= (long) 0x20;
        }
        this.notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the registration slot given to updateRegistration; the constructor
        // reserves 7 of them, matching cases 0 to 6.
        switch(localFieldId) {
            case 0:
                return this.onChangeViewModel((ThemeViewModel) object, fieldId);
            case 1:
                return this.onChangeToolbarModel((DualButtonBinding) object, fieldId);
            case 2:
                return this.onChangeDrawable((ObservableField<Drawable>) object, fieldId);
            case 3:
                return this.onChangeIntValue((ObservableInt) object, fieldId);
            case 4:
                return this.onChangeButtons((AbstractPlayerControlsBinding) object, fieldId);
            case 5:
                return this.onChangeDataModel((ReservationEmailViewModel) object,
                        fieldId);
            case 6:
                return this.onChangeFooterModel((Placeholder) object, fieldId);
            default:
                return false;
        }
    }

    private boolean onChangeViewModel(ThemeViewModel formData, int fieldId) {
        if(fieldId == BR._all) {
            synchronized (this) {
                this.dirtyFlags |= (long) 1;
            }

            return true;
        } else {
            return false;
        }
    }

    private boolean onChangeToolbarModel(DualButtonBinding toolbarModel, int fieldId) {
        if(fieldId == BR._all) {
            synchronized (this) {
                this.dirtyFlags |= (long) 2;
            }

            return true;
        } else {
            return false;
        }
    }

    private boolean onChangeDrawable(ObservableField<Drawable> textFieldBackground,
            int fieldId) {
        if(fieldId == BR._all) {
            synchronized (this) {
                this.dirtyFlags |= (long) 4;
            }

            return true;
        } else {
            return false;
        }
    }

    private boolean onChangeIntValue(ObservableInt primaryColor, int fieldId) {
        if(fieldId == BR._all) {
            synchronized (this) {
                this.dirtyFlags |= (long) 8;
            }

            return true;
        } else {
            return false;
        }
    }

    private boolean onChangeButtons(AbstractPlayerControlsBinding dialogButtonsBinding,
            int fieldId) {
        if(fieldId == BR._all) {
            synchronized (this) {
                this.dirtyFlags |= (long) 0x10;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * BR._all means the whole object changed and sets the general formState bit. Each other
     * known property id sets only the bit of the views that read that property.
     */
    private boolean onChangeDataModel(ReservationEmailViewModel formState, int fieldId) {
        if(fieldId == BR._all) {
            synchronized (this) {
                this.dirtyFlags |= (long) 0x20;
            }

            return true;
        } else if(fieldId == BR.accountName) {
            synchronized (this) {
                this.dirtyFlags |= (long) 0x80;
            }

            return true;
        } else if(fieldId == BR.individualAccountName) {
            synchronized (this) {
                this.dirtyFlags |= (long) 0x100;
            }

            return true;
        } else if(fieldId == BR.placeholder) {
            synchronized (this) {
                this.dirtyFlags |= (long) 0x40;
            }

            return true;
        } else if(fieldId == BR.activeAccount) {
            synchronized (this) {
                this.dirtyFlags |= (long) 0x200;
            }

            return true;
        } else if(fieldId == BR.reservationEmail) {
            synchronized (this) {
                this.dirtyFlags |= (long) 0x400;
            }

            return true;
        } else if(fieldId == BR.emailErrorInvisible) {
            synchronized (this) {
                this.dirtyFlags |= (long) 0x800;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Only property BR.visible (0x1000) affects the button container. Other property ids are
     * ignored.
     */
    private boolean onChangeFooterModel(Placeholder placeholder, int fieldId) {
        if(fieldId == BR._all) {
            synchronized (this) {
                this.dirtyFlags |= (long) 0x40;
            }

            return true;
        } else if(fieldId == BR.visible) {
            synchronized (this) {
                this.dirtyFlags |= (long) 0x1000;
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // Copies and clears the flags under the lock; a change that arrives during the pass sets
        // fresh bits and requests another pass instead of being lost.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }

        ThemeViewModel tmpFormData = this.formData;
        ReservationEmailViewModel tmpFormState = this.formState;
        Drawable bindingDrawableFormDataTextFieldBackgroundGet = null;
        ObservableInt formDataPrimaryColor = null;
        int formDataPrimaryColorGet = 0;
        boolean authenticated = false;
        int progressVisibility = 0;
        String emailHintText = null;
        int emailHintVisibility = 0;
        String stringFormStatePendingEmail = null;
        String accountLabelResourcesGetStringRMyAccountOverviewAccountUserIdFormatBrackets = null;
        String stringFormStateReservationEmail = null;
        Placeholder itemModel = null;
        int mailTextColor = 0;
        int buttonContainerVisibility = 0;
        // 8197 is 0x2000|0x4|0x1: a full pass, a new background field or a new formData.
        long backgroundFlags = dirtyFlags & 8197L;
        if(backgroundFlags != 0L) {
            ObservableField<Drawable> drawable = null;
            if(tmpFormData != null) {
                drawable = tmpFormData.textFieldBackground;
            }

            // Re-registers slot 2 so that observation follows the background field of the current
            // formData; null unregisters it.
            this.updateRegistration(2, drawable);
            if(drawable != null) {
                bindingDrawableFormDataTextFieldBackgroundGet = drawable.get();
            }
        }

        // 8201 is 0x2000|0x8|0x1: a full pass, a color change or a new formData.
        long dirtyFlags2 = dirtyFlags & 8201L;
        if(dirtyFlags2 != 0L) {
            ObservableInt primaryColor = null;
            if(tmpFormData != null) {
                primaryColor = tmpFormData.primaryColor;
            }

            this.updateRegistration(3, primaryColor);
            if(primaryColor != null) {
                formDataPrimaryColorGet = primaryColor.get();
            }
        }

        // 0x3fe9 joins 0x1, 0x8, 0x20 and 0x40 through 0x2000; if none of these changed, every
        // value that depends on formState is skipped.
        if((dirtyFlags & '\u3fe9') != 0L) {
            // 8224 is 0x2000|0x20, since busy is read directly from formState.
            long busyFlags = dirtyFlags & 8224L;
            if(busyFlags != 0L) {
                boolean busy;
                if(tmpFormState != null) {
                    busy = tmpFormState.isBusy();
                } else {
                    busy = false;
                }

                if(busyFlags != 0L) {
                    if(busy) {
                        dirtyFlags |= 8388608L;
                    } else {
                        dirtyFlags |= 4194304L;
                    }
                }

                // 8 is View.GONE, so the progress bar hides when not busy and shows (0) while
                // busy; a null formState counts as not busy.
                if(!busy) {
                    progressVisibility = 8;
                }
            }

            // 10272 is 0x2000|0x800|0x20. For example, an emailErrorInvisible change sets 0x800,
            // needsEmailInput is read again, and the hint becomes GONE if it returns true and
            // VISIBLE otherwise.
            dirtyFlags2 = dirtyFlags & 10272L;
            if(dirtyFlags2 != 0L) {
                boolean needsEmailInput = false;
                if(tmpFormState != null) {
                    needsEmailInput = tmpFormState.needsEmailInput();
                }

                if(dirtyFlags2 != 0L) {
                    if(needsEmailInput) {
                        dirtyFlags |= 2097152L;
                    } else {
                        dirtyFlags |= 1048576L;
                    }
                }

                if(needsEmailInput) {
                    emailHintVisibility = 8;
                }
            }

            // 8352 is 0x2000|0x80|0x20; with no formState the account name is null, and it still
            // goes to the format string.
            if((dirtyFlags & 8352L) != 0L) {
                String accountName = tmpFormState != null ? tmpFormState.getAccountName() : null;
                accountLabelResourcesGetStringRMyAccountOverviewAccountUserIdFormatBrackets =
                        this.accountLabel.getResources().getString(R.string.my_account_overview_account_user_id_format_brackets, accountName);
            }

            // 8745 is 0x2000|0x200|0x20|0x8|0x1, since the mail color depends on both
            // authentication and the primary color.
            if((dirtyFlags & 8745L) != 0L) {
                if(tmpFormState != null) {
                    authenticated = tmpFormState.isAuthenticated();
                } else {
                    authenticated = false;
                }

                if((dirtyFlags & 8736L) != 0L) {
                    if(authenticated) {
                        dirtyFlags |= 32768L;
                    } else {
                        dirtyFlags |= 16384L;
                    }
                }

                // When authenticated, bit 524288 makes the block below read the primary color,
                // which the mail text color needs.
                if((dirtyFlags & 8745L) != 0L) {
                    if(authenticated) {
                        dirtyFlags |= 524288L;
                    } else {
                        dirtyFlags |= 262144L;
                    }
                }

                // An authenticated user gets the invalid-email text, anyone else the not-editable
                // hint.
                if((dirtyFlags & 8736L) != 0L) {
                    if(authenticated) {
                        emailHintText = this.emailHint.getResources().getString(R.string.edit_reservation_email_error_email_invalid);
                    } else {
                        emailHintText = this.emailHint.getResources().getString(R.string.edit_reservation_email_hint_not_editable);
                    }
                }
            }

            if((dirtyFlags & 8480L) != 0L && tmpFormState != null) {
                stringFormStatePendingEmail = tmpFormState.getPendingEmail();
            }

            if((dirtyFlags & 9248L) != 0L && tmpFormState != null) {
                stringFormStateReservationEmail = tmpFormState.getReservationEmail();
            }

            // 12384 is 0x2000|0x1000|0x40|0x20, so a change in the placeholder's visible property
            // alone updates the button container.
            long dirtyFlags3 = dirtyFlags & 12384L;
            if(dirtyFlags3 != 0L) {
                if(tmpFormState != null) {
                    itemModel = tmpFormState.getState();
                }

                // Re-registers slot 6 on the current placeholder object, so its visible changes
                // arrive through onFieldChange case 6.
                this.updateRegistration(6, itemModel);
                boolean placeholderHidden = true;
                if(itemModel != null) {
                    placeholderHidden = !itemModel.isVisible();
                }

                if(dirtyFlags3 != 0L) {
                    if(placeholderHidden) {
                        dirtyFlags |= 131072L;
                    } else {
                        dirtyFlags |= 65536L;
                    }
                }

                // The buttons show (0) when the placeholder is hidden or missing and are GONE (8)
                // while the placeholder is visible.
                if(placeholderHidden) {
                    buttonContainerVisibility = 0;
                } else {
                    buttonContainerVisibility = 8;
                }
            }
        }

        // Example: only activeAccount changes, setting 0x200; mask 8201 is then zero and the color
        // has not been read, but an authenticated user sets 524288, so the color is read here.
        if((dirtyFlags & 524288L) != 0L) {
            if(tmpFormData != null) {
                formDataPrimaryColor = tmpFormData.primaryColor;
            }

            this.updateRegistration(3, formDataPrimaryColor);
            if(formDataPrimaryColor != null) {
                formDataPrimaryColorGet = formDataPrimaryColor.get();
            }
        }

        long mailColorFlags = dirtyFlags & 8745L;
        if(mailColorFlags != 0L) {
            if(authenticated) {
                mailTextColor = formDataPrimaryColorGet;
            } else {
                // An unauthenticated user gets a fixed grey instead of the theme color.
                mailTextColor = getColorFromResource(this.mailInput, R.color.textColor_lightGrey2);
            }
        }

        if((dirtyFlags & 8197L) != 0L) {
            // Views are written only after every value has been computed; both inputs share the
            // same background.
            ViewBindingAdapter.setBackground(this.nameInput, bindingDrawableFormDataTextFieldBackgroundGet);
            ViewBindingAdapter.setBackground(this.mailInput, bindingDrawableFormDataTextFieldBackgroundGet);
        }

        if((dirtyFlags & 8480L) != 0L) {
            // nameInput shows the pending email, and its watcher writes back into the same
            // property.
            TextViewBindingAdapter.setText(this.nameInput, stringFormStatePendingEmail);
        }

        if((dirtyFlags & 8201L) != 0L) {
            this.nameInput.setTextColor(formDataPrimaryColorGet);
            // setIndeterminateTintList exists only from API 21, so older devices keep the default
            // tint.
            if(getBuildSdkInt() >= 21) {
                this.progressBar.setIndeterminateTintList(Converters.convertColorToColorStateList(formDataPrimaryColorGet));
            }
        }

        // Runs only on the full pass: attaches the text watchers and wires the dialog buttons,
        // putting cancel on the next slot and save on the previous slot.
        if((dirtyFlags & 8192L) != 0L) {
            TextViewBindingAdapter.BeforeTextChanged beforeTextChanged = null;
            TextViewBindingAdapter.OnTextChanged onTextChanged = null;
            TextViewBindingAdapter.AfterTextChanged afterTextChanged = null;
            TextViewBindingAdapter.setTextWatcher(this.nameInput, beforeTextChanged, onTextChanged, afterTextChanged, this.firstTextWatcher);
            TextViewBindingAdapter.setTextWatcher(this.mailInput, beforeTextChanged, onTextChanged, afterTextChanged, this.secondTextWatcher);
            this.dialogButtonsBinding.setNextListener(this.cancelClickListener);
            this.dialogButtonsBinding.setAlbum(this.getRoot().getResources().getString(R.string.cancel));
            this.dialogButtonsBinding.setPreviousListener(this.saveClickListener);
            this.dialogButtonsBinding.setTitle(this.getRoot().getResources().getString(R.string.save));
        }

        if((dirtyFlags & 8736L) != 0L) {
            // Only an authenticated user can edit the reservation email.
            this.mailInput.setEnabled(authenticated);
            TextViewBindingAdapter.setText(this.emailHint, emailHintText);
        }

        if((dirtyFlags & 9248L) != 0L) {
            TextViewBindingAdapter.setText(this.mailInput, stringFormStateReservationEmail);
        }

        if(mailColorFlags != 0L) {
            this.mailInput.setTextColor(mailTextColor);
        }

        if((dirtyFlags & 8193L) != 0L) {
            // Both included bindings take the theme model whenever formData changes.
            this.placeholderBinding.setViewModel(tmpFormData);
            this.dialogButtonsBinding.setTrack(tmpFormData);
        }

        if((dirtyFlags & 8288L) != 0L) {
            this.placeholderBinding.setItemModel(itemModel);
        }

        if((dirtyFlags & 8352L) != 0L) {
            TextViewBindingAdapter.setText(this.accountLabel, accountLabelResourcesGetStringRMyAccountOverviewAccountUserIdFormatBrackets);
        }

        if((dirtyFlags & 8224L) != 0L) {
            this.progressBar.setVisibility(progressVisibility);
        }

        if((dirtyFlags & 12384L) != 0L) {
            this.buttonContainer.setVisibility(buttonContainerVisibility);
        }

        if((dirtyFlags & 10272L) != 0L) {
            this.emailHint.setVisibility(emailHintVisibility);
        }

        // The included bindings run after this one so they see the values just passed to them.
        executeBindingsOn(this.placeholderBinding);
        executeBindingsOn(this.dialogButtonsBinding);
    }

    @Override
    public final void onItemClick(int sourceId, View callbackArg0) {
        ReservationEmailViewModel tmpFormState;
        switch(sourceId) {
            case 1:
                tmpFormState = this.formState;
                // Clicks with no formState set are ignored.
                if(tmpFormState != null) {
                    tmpFormState.cancel();
                }
                break;
            case 2:
                tmpFormState = this.formState;
                if(tmpFormState != null) {
                    tmpFormState.sendReservationEmail();
                }
                break;
            default:
                break;
        }
    }

    private EditReservationBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot layout: 0 root, 1 account label, 2 nameInput, 3 progress frame, 4 progress bar, 5
        // button container, 6 mailInput, 7 email hint, 8 placeholder include, 9 dialog buttons
        // include, 10 toolbar.
        super(bindingComponent, root, 7, (EditText) bindings[2], (EditText) bindings[6],
              (DualButtonBinding) bindings[8],
              (AbstractPlayerControlsBinding) bindings[9], (Toolbar) bindings[10]);
        this.firstTextWatcher = new InverseBindingListener() {
            @Override
            public void onChange() {
                String stringNameInputGetText = TextViewBindingAdapter.getTextString(EditReservationBindingImpl.this.nameInput);
                ReservationEmailViewModel tmpFormState = EditReservationBindingImpl.this.formState;
                if(tmpFormState != null) {
                    tmpFormState.setPendingEmail(stringNameInputGetText);
                }
            }
        };
        this.secondTextWatcher = new InverseBindingListener() {
            @Override
            public void onChange() {
                String stringMailInputGetText = TextViewBindingAdapter.getTextString(EditReservationBindingImpl.this.mailInput);
                ReservationEmailViewModel tmpFormState = EditReservationBindingImpl.this.formState;
                if(tmpFormState != null) {
                    tmpFormState.setReservationEmail(stringMailInputGetText);
                }
            }
        };
        // Every bit is set until invalidateAll below narrows it to 0x2000.
        this.dirtyFlags = -1L;
        // Clears each view's tag once the view has been found in the bindings array.
        this.nameInput.setTag((Object) null);
        this.mailInput.setTag((Object) null);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag((Object) null);
        this.accountLabel = (TextView) bindings[1];
        this.accountLabel.setTag((Object) null);
        this.progressFrame = (FrameLayout) bindings[3];
        this.progressFrame.setTag((Object) null);
        this.progressBar = (ProgressBar) bindings[4];
        this.progressBar.setTag((Object) null);
        this.buttonContainer = (LinearLayout) bindings[5];
        this.buttonContainer.setTag((Object) null);
        this.emailHint = (TextView) bindings[7];
        this.emailHint.setTag((Object) null);
        this.setRootTag(root);
        this.cancelClickListener = new ViewClickListener(this, 1);
        this.saveClickListener = new ViewClickListener(this, 2);
        // Schedules the first full bind.
        this.invalidateAll();
    }

    public EditReservationBindingImpl(DataBindingComponent bindingComponent, View root) {
        // mapBindings fills an 11-entry array from the view tree under root, using the include and
        // id tables below.
        this(bindingComponent, root,
             mapBindings(bindingComponent, root, 11, EditReservationBindingImpl.includedLayouts,
               EditReservationBindingImpl.viewsWithIds));
    }

    static {
        includedLayouts = new ViewDataBinding.IncludedLayouts(11);
        // The dialog buttons layout is included in the root (slot 0) and bound at slot 9.
        includedLayouts.setIncludes(0, new String[] {"layout_dialog_buttons"}, new int[] {9},
                          new int[] {R.layout.layout_dialog_buttons});
        // The placeholder layout is included in the progress frame (slot 3) and bound at slot 8.
        includedLayouts
                .setIncludes(3, new String[] {"layout_placeholder"}, new int[] {8}, new int[] {R.layout.layout_placeholder});
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.tbEditReservation, 10);
    }

}
