/*
 * Binds a contact form layout in both directions to a ThemeViewModel and a ContactViewModel. The
 * layout has eight input fields, a container, two included bindings, a toolbar and a spinner.
 * Setters and observable callbacks only set bits in dirtyFlags under the object lock and request a
 * rebind; executeBindings later snapshots and clears those bits and updates only the views whose
 * masks match. Bit 0x800000 is the full refresh set by invalidateAll, bits 0x1 to 0x1000 follow
 * local field ids 0 to 12, 0x2000 stands for the form model object, and 0x4000 to 0x400000 for its
 * single properties. Typed text flows back through InverseBindingListeners into form-model
 * setters, and the two click listeners reach cancel or submit through onItemClick.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.InverseBindingListener;
import android.databinding.ObservableField;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.databinding.adapters.ViewBindingAdapter;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TextInputEditText;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.listeners.ViewClickListener;
import de.lorbevex.ekz.onleihe.viewmodel.ContactViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.placeholder.Placeholder;

/**
 * Implements ClickHandler so the two ViewClickListener objects made in the constructor call back
 * into onItemClick with their ids.
 */
public class ContactFormBindingImpl extends EditFormBinding implements ViewClickListener.ClickHandler {

    /**
     * The 14 slots match the array that mapBindings fills; the static block records which slots
     * hold included layouts.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = new ViewDataBinding.IncludedLayouts(14);
    /**
     * Maps the toolbar and spinner view ids to binding slots 12 and 13; it is filled once in the
     * static block.
     */
    private static final SparseIntArray sViewsWithIds;

    /**
     * Two-way path for userIdInput: after its text changes, the current text is passed to
     * setDevice on the form model. If no form model is set, the edit is dropped. The listeners
     * below repeat this pattern, one per input.
     */
    private InverseBindingListener subjectListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            String textString = TextViewBindingAdapter.getTextString(userIdInput);
            ContactViewModel viewModel = formViewModel;
            if (viewModel != null) {
                viewModel.setDevice(textString);
            }
        }
    };
    /**
     * passwordInput text goes to setEmail on the form model.
     */
    private InverseBindingListener bodyListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            String textString = TextViewBindingAdapter.getTextString(passwordInput);
            ContactViewModel viewModel = formViewModel;
            if (viewModel != null) {
                viewModel.setEmail(textString);
            }
        }
    };
    /**
     * confirmPasswordInput text goes to setError on the form model.
     */
    private InverseBindingListener nameListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            String textString = TextViewBindingAdapter.getTextString(confirmPasswordInput);
            ContactViewModel viewModel = formViewModel;
            if (viewModel != null) {
                viewModel.setError(textString);
            }
        }
    };
    /**
     * emailInput text goes to setOperatingSystem on the form model.
     */
    private InverseBindingListener emailListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            String textString = TextViewBindingAdapter.getTextString(emailInput);
            ContactViewModel viewModel = formViewModel;
            if (viewModel != null) {
                viewModel.setOperatingSystem(textString);
            }
        }
    };
    /**
     * phoneInput text goes to setText on the form model.
     */
    private InverseBindingListener phoneListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            String textString = TextViewBindingAdapter.getTextString(phoneInput);
            ContactViewModel viewModel = formViewModel;
            if (viewModel != null) {
                viewModel.setText(textString);
            }
        }
    };
    /**
     * addressInput text goes to setTitle on the form model.
     */
    private InverseBindingListener titleListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            String textString = TextViewBindingAdapter.getTextString(addressInput);
            ContactViewModel viewModel = formViewModel;
            if (viewModel != null) {
                viewModel.setTitle(textString);
            }
        }
    };
    /**
     * postalCodeInput text goes to setUserName on the form model.
     */
    private InverseBindingListener addressListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            String textString = TextViewBindingAdapter.getTextString(postalCodeInput);
            ContactViewModel viewModel = formViewModel;
            if (viewModel != null) {
                viewModel.setUserName(textString);
            }
        }
    };
    /**
     * cityInput text goes to setUserNumber on the form model.
     */
    private InverseBindingListener cityListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            String textString = TextViewBindingAdapter.getTextString(cityInput);
            ContactViewModel viewModel = formViewModel;
            if (viewModel != null) {
                viewModel.setUserNumber(textString);
            }
        }
    };
    /**
     * Starts with every bit set; the constructor's invalidateAll then replaces it with the
     * full-refresh bit 0x800000. Every read and write of this field happens inside
     * synchronized(this).
     */
    private long dirtyFlags = -1L;

    private final LinearLayout rootLayout;
    /**
     * Both click listeners are created once and handed to fieldsInclude only during a full
     * refresh.
     */
    private final View.OnClickListener cancelClickListener;

    private final View.OnClickListener sendClickListener;

    public ContactFormBindingImpl(DataBindingComponent bindingComponent, View root) {
        // mapBindings walks the inflated view tree and fills a 14-slot array, using sIncludes for
        // the included layouts and sViewsWithIds for the id-only views. The private constructor
        // then casts each slot.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds));
    }

    private ContactFormBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot indices here must agree with those assigned by mapBindings. Slots 10 and 11 come
        // from setIncludes, and slots 12 and 13 come from sViewsWithIds; a mismatch would fail the
        // casts.
        super(bindingComponent, root, 14
                , (TextInputEditText) bindings[8]
                , (TextInputEditText) bindings[3]
                , (TextInputEditText) bindings[7]
                , (TextInputEditText) bindings[9]
                , (EditText) bindings[5]
                , (TextInputEditText) bindings[6]
                , (TextInputEditText) bindings[2]
                , (TextInputEditText) bindings[4]
                , (DualButtonBinding) bindings[10]
                , (LinearLayout) bindings[1]
                , (AbstractPlayerControlsBinding) bindings[11]
                , (Spinner) bindings[13]
                , (Toolbar) bindings[12]
        );
        // The layout tags served only to locate views during mapBindings, so they are cleared on
        // every bound view.
        this.userIdInput.setTag(null);
        this.passwordInput.setTag(null);
        this.confirmPasswordInput.setTag(null);
        this.emailInput.setTag(null);
        this.phoneInput.setTag(null);
        this.addressInput.setTag(null);
        this.postalCodeInput.setTag(null);
        this.cityInput.setTag(null);
        this.formContainer.setTag(null);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        // Stores this binding on the root view, so the binding can be found again from that view.
        setRootTag(root);
        // The ids 1 and 2 given here are the cases onItemClick switches on: 1 calls cancel and 2
        // calls submit.
        this.cancelClickListener = new ViewClickListener(this, 1);
        this.sendClickListener = new ViewClickListener(this, 2);
        // Queues the first pass with the full-refresh bit. That pass also attaches the text
        // watchers and the button listeners.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigns rather than ORs the value. Any pending single bits are covered anyway,
            // because every mask tested in executeBindings includes 0x800000. The included
            // bindings are invalidated too, so all three refresh together.
            dirtyFlags = 0x800000L;
        }
        toolbarInclude.invalidateAll();
        fieldsInclude.invalidateAll();
        requestRebind();
    }

    /**
     * Reports pending work if this binding, or either included binding, still has dirty bits. Its
     * own flags are checked under the lock first.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        if (toolbarInclude.hasPendingBindings()) {
            return true;
        }
        if (fieldsInclude.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Ids other than BR.themeVM and BR.viewModel return false, which tells the caller the
        // variable does not belong to this layout.
        boolean variableSet = true;
        if (BR.themeVM == variableId) {
            setViewModel((ThemeViewModel) variable);
        } else if (BR.viewModel == variableId) {
            setFormViewModel((ContactViewModel) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setViewModel(ThemeViewModel ViewModel) {
        // Registers a listener under local field id 3, so a later BR._all notification from this
        // theme model reaches onFormDataChanged and sets 0x8 again. Whatever was registered in
        // slot 3 before is replaced.
        updateRegistration(3, ViewModel);
        this.viewModel = ViewModel;
        synchronized (this) {
            dirtyFlags |= 0x8L;
        }
        // Observers of this binding learn that BR.themeVM changed before the rebind is scheduled.
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }

    @Override
    public void setFormViewModel(ContactViewModel subviewModel) {
        // Local field id 13 routes the form model's property notifications to onViewModelChanged,
        // which gives each property its own bit.
        updateRegistration(13, subviewModel);
        this.formViewModel = subviewModel;
        synchronized (this) {
            dirtyFlags |= 0x2000L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The local id is the one passed to updateRegistration; it picks the handler and the cast.
        // An unknown id returns false, so no rebind is requested.
        switch (localFieldId) {
            case 0:
                return onIconChanged((ObservableField<Drawable>) object, fieldId);
            case 1:
                return onBackgroundChanged((ObservableField<Drawable>) object, fieldId);
            case 2:
                return onPlaceholderChanged((ObservableField<Drawable>) object, fieldId);
            case 3:
                return onFormDataChanged((ThemeViewModel) object, fieldId);
            case 4:
                return onPlaceholderBindingChanged((DualButtonBinding) object, fieldId);
            case 5:
                return onTextColorChanged((ObservableInt) object, fieldId);
            case 6:
                return onFormValuesChanged((Placeholder) object, fieldId);
            case 7:
                return onCancelIconChanged((ObservableField<Drawable>) object, fieldId);
            case 8:
                return onTitleIconChanged((ObservableField<Drawable>) object, fieldId);
            case 9:
                return onSubjectIconChanged((ObservableField<Drawable>) object, fieldId);
            case 10:
                return onNameIconChanged((ObservableField<Drawable>) object, fieldId);
            case 11:
                return onAddressIconChanged((ObservableField<Drawable>) object, fieldId);
            case 12:
                return onDialogButtonsChanged((AbstractPlayerControlsBinding) object, fieldId);
            case 13:
                return onViewModelChanged((ContactViewModel) object, fieldId);
        }
        return false;
    }

    /**
     * Like the handlers below it, this reacts only to BR._all and sets bit 1 << localFieldId (0x1
     * here, for id 0). Any other property id returns false and causes no rebind.
     */
    private boolean onIconChanged(ObservableField<Drawable> icon, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                dirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    private boolean onBackgroundChanged(ObservableField<Drawable> background, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                dirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    private boolean onPlaceholderChanged(ObservableField<Drawable> placeholder, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                dirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    private boolean onFormDataChanged(ThemeViewModel formData, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                dirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    private boolean onPlaceholderBindingChanged(DualButtonBinding PlaceholderBinding, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                dirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }

    private boolean onTextColorChanged(ObservableInt textColor, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                dirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }

    private boolean onFormValuesChanged(Placeholder formValues, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                dirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }

    private boolean onCancelIconChanged(ObservableField<Drawable> cancelIcon, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                dirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }

    private boolean onTitleIconChanged(ObservableField<Drawable> titleIcon, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                dirtyFlags |= 0x100L;
            }
            return true;
        }
        return false;
    }

    private boolean onSubjectIconChanged(ObservableField<Drawable> subjectIcon, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                dirtyFlags |= 0x200L;
            }
            return true;
        }
        return false;
    }

    private boolean onNameIconChanged(ObservableField<Drawable> nameIcon, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                dirtyFlags |= 0x400L;
            }
            return true;
        }
        return false;
    }

    private boolean onAddressIconChanged(ObservableField<Drawable> addressIcon, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                dirtyFlags |= 0x800L;
            }
            return true;
        }
        return false;
    }

    private boolean onDialogButtonsChanged(AbstractPlayerControlsBinding DialogButtonsBinding, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                dirtyFlags |= 0x1000L;
            }
            return true;
        }
        return false;
    }

    // Each changed property of the form view model marks its own dirty bit.
    private boolean onViewModelChanged(ContactViewModel ViewModel, int fieldId) {
        // BR._all means the object as a whole changed, so the whole-model bit is set and every
        // form getter is re-read.
        if (fieldId == BR._all) {
            synchronized (this) {
                dirtyFlags |= 0x2000L;
            }
            return true;
        }
        else if (fieldId == BR.placeholder) {
            synchronized (this) {
                dirtyFlags |= 0x40L;
            }
            return true;
        }
        else if (fieldId == BR.loading) {
            synchronized (this) {
                dirtyFlags |= 0x4000L;
            }
            return true;
        }
        else if (fieldId == BR.userName) {
            synchronized (this) {
                dirtyFlags |= 0x8000L;
            }
            return true;
        }
        else if (fieldId == BR.email) {
            synchronized (this) {
                dirtyFlags |= 0x10000L;
            }
            return true;
        }
        else if (fieldId == BR.userNumber) {
            synchronized (this) {
                dirtyFlags |= 0x20000L;
            }
            return true;
        }
        else if (fieldId == BR.text) {
            synchronized (this) {
                dirtyFlags |= 0x40000L;
            }
            return true;
        }
        else if (fieldId == BR.title) {
            synchronized (this) {
                dirtyFlags |= 0x80000L;
            }
            return true;
        }
        else if (fieldId == BR.error) {
            synchronized (this) {
                dirtyFlags |= 0x100000L;
            }
            return true;
        }
        else if (fieldId == BR.device) {
            synchronized (this) {
                dirtyFlags |= 0x200000L;
            }
            return true;
        }
        else if (fieldId == BR.operatingSystem) {
            synchronized (this) {
                dirtyFlags |= 0x400000L;
            }
            return true;
        }
        // An unknown property id returns false and triggers no rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Snapshot and clear under the lock. Bits set while this pass runs stay in this.dirtyFlags
        // for the next pass instead of being lost.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // The models are read once into locals, so the whole pass uses one consistent pair even if
        // a setter runs meanwhile.
        ThemeViewModel viewModel = this.viewModel;
        ContactViewModel formViewModel = this.formViewModel;
        Drawable confirmPasswordBackground = null;
        Drawable phoneBackground = null;
        Drawable emailBackground = null;
        int textColor = 0;
        Drawable userIdBackground = null;
        Drawable addressBackground = null;
        Drawable cityBackground = null;
        Drawable passwordBackground = null;
        Drawable postalCodeBackground = null;
        // Theme section: 0x800faf is the union of every theme mask below. The block is skipped
        // unless a full refresh, a new theme model or one of its registered observables set a bit.
        if ((dirtyFlags & 0x800fafL) != 0) {
            // Each mask is full refresh | theme model bit 0x8 | one local field bit. For example,
            // 0x800009 = 0x800000 | 0x8 | 0x1, for id 0.
            if ((dirtyFlags & 0x800009L) != 0) {
                ObservableField<Drawable> confirmPasswordBackgroundField = null;
                if (viewModel != null) {
                    confirmPasswordBackgroundField = viewModel.textFieldBackground;
                }
                // With no theme model, the slot is unregistered and the local stays null, so the
                // matching setBackground below clears that input's background.
                updateRegistration(0, confirmPasswordBackgroundField);
                if (confirmPasswordBackgroundField != null) {
                    confirmPasswordBackground = confirmPasswordBackgroundField.get();
                }
            }
            // Same step for id 1 (mask 0x80000a); ids 2, 7, 8, 9, 10 and 11 follow. Each reads
            // viewModel.textFieldBackground and registers it under its own id.
            if ((dirtyFlags & 0x80000aL) != 0) {
                ObservableField<Drawable> phoneBackgroundField = null;
                if (viewModel != null) {
                    phoneBackgroundField = viewModel.textFieldBackground;
                }
                updateRegistration(1, phoneBackgroundField);
                if (phoneBackgroundField != null) {
                    phoneBackground = phoneBackgroundField.get();
                }
            }
            if ((dirtyFlags & 0x80000cL) != 0) {
                ObservableField<Drawable> emailBackgroundField = null;
                if (viewModel != null) {
                    emailBackgroundField = viewModel.textFieldBackground;
                }
                updateRegistration(2, emailBackgroundField);
                if (emailBackgroundField != null) {
                    emailBackground = emailBackgroundField.get();
                }
            }
            // primaryColor is an ObservableInt under id 5 (bit 0x20). With no theme model the
            // color stays 0, and setTextColor applies that as fully transparent.
            if ((dirtyFlags & 0x800028L) != 0) {
                ObservableInt textColorField = null;
                if (viewModel != null) {
                    textColorField = viewModel.primaryColor;
                }
                updateRegistration(5, textColorField);
                if (textColorField != null) {
                    textColor = textColorField.get();
                }
            }
            if ((dirtyFlags & 0x800088L) != 0) {
                ObservableField<Drawable> userIdBackgroundField = null;
                if (viewModel != null) {
                    userIdBackgroundField = viewModel.textFieldBackground;
                }
                updateRegistration(7, userIdBackgroundField);
                if (userIdBackgroundField != null) {
                    userIdBackground = userIdBackgroundField.get();
                }
            }
            if ((dirtyFlags & 0x800108L) != 0) {
                ObservableField<Drawable> addressBackgroundField = null;
                if (viewModel != null) {
                    addressBackgroundField = viewModel.textFieldBackground;
                }
                updateRegistration(8, addressBackgroundField);
                if (addressBackgroundField != null) {
                    addressBackground = addressBackgroundField.get();
                }
            }
            if ((dirtyFlags & 0x800208L) != 0) {
                ObservableField<Drawable> cityBackgroundField = null;
                if (viewModel != null) {
                    cityBackgroundField = viewModel.textFieldBackground;
                }
                updateRegistration(9, cityBackgroundField);
                if (cityBackgroundField != null) {
                    cityBackground = cityBackgroundField.get();
                }
            }
            if ((dirtyFlags & 0x800408L) != 0) {
                ObservableField<Drawable> passwordBackgroundField = null;
                if (viewModel != null) {
                    passwordBackgroundField = viewModel.textFieldBackground;
                }
                updateRegistration(10, passwordBackgroundField);
                if (passwordBackgroundField != null) {
                    passwordBackground = passwordBackgroundField.get();
                }
            }
            if ((dirtyFlags & 0x800808L) != 0) {
                ObservableField<Drawable> postalCodeBackgroundField = null;
                if (viewModel != null) {
                    postalCodeBackgroundField = viewModel.textFieldBackground;
                }
                updateRegistration(11, postalCodeBackgroundField);
                if (postalCodeBackgroundField != null) {
                    postalCodeBackground = postalCodeBackgroundField.get();
                }
            }
        }
        Placeholder formValuesObservable = null;
        String formViewModelUserNumber = null;
        String formViewModelUserName = null;
        String formViewModelDevice = null;
        String formViewModelOperatingSystem = null;
        String formViewModelText = null;
        String formViewModelEmail = null;
        boolean formViewModelShowTooltip = false;
        String formViewModelError = null;
        String formViewModelTitle = null;
        // Form section: 0xffe040 unions the full-refresh bit, the model bit 0x2000, 0x40 and every
        // property bit from 0x4000 to 0x400000.
        if ((dirtyFlags & 0xffe040L) != 0) {
            // Each mask combines the full-refresh bit, the whole-model bit and one property bit.
            // Example: 0xa02000 = 0x800000 | 0x200000 (property BR.device) | 0x2000. A
            // single-property change therefore calls only that getter.
            if ((dirtyFlags & 0xa02000L) != 0) {
                if (formViewModel != null) {
                    formViewModelDevice = formViewModel.getDevice();
                }
            }
            if ((dirtyFlags & 0xc02000L) != 0) {
                if (formViewModel != null) {
                    formViewModelOperatingSystem = formViewModel.getOperatingSystem();
                }
            }
            if ((dirtyFlags & 0x822000L) != 0) {
                if (formViewModel != null) {
                    formViewModelUserNumber = formViewModel.getUserNumber();
                }
            }
            if ((dirtyFlags & 0x80a000L) != 0) {
                if (formViewModel != null) {
                    formViewModelUserName = formViewModel.getUserName();
                }
            }
            if ((dirtyFlags & 0x812000L) != 0) {
                if (formViewModel != null) {
                    formViewModelEmail = formViewModel.getEmail();
                }
            }
            if ((dirtyFlags & 0x882000L) != 0) {
                if (formViewModel != null) {
                    formViewModelTitle = formViewModel.getTitle();
                }
            }
            if ((dirtyFlags & 0x902000L) != 0) {
                if (formViewModel != null) {
                    formViewModelError = formViewModel.getError();
                }
            }
            // The object from getState is registered under id 6, so its own BR._all notifications
            // set 0x40 through onFormValuesChanged. With no form model, the slot is unregistered.
            if ((dirtyFlags & 0x802040L) != 0) {
                if (formViewModel != null) {
                    formValuesObservable = formViewModel.getState();
                }
                updateRegistration(6, formValuesObservable);
            }
            // With no form model, the busy flag stays false.
            if ((dirtyFlags & 0x806000L) != 0) {
                if (formViewModel != null) {
                    formViewModelShowTooltip = formViewModel.isBusy();
                }
            }
            if ((dirtyFlags & 0x842000L) != 0) {
                if (formViewModel != null) {
                    formViewModelText = formViewModel.getText();
                }
            }
        }
        // The view updates reuse the same masks as the reads above, so each value is written only
        // in a pass where it was just read.
        if ((dirtyFlags & 0x800088L) != 0) {
            ViewBindingAdapter.setBackground(this.userIdInput, userIdBackground);
        }
        if ((dirtyFlags & 0xa02000L) != 0) {
            // TextViewBindingAdapter.setText leaves the view untouched when the text is unchanged.
            // This stops a watcher from feeding the same value back in a loop.
            TextViewBindingAdapter.setText(this.userIdInput, formViewModelDevice);
        }
        // One color from primaryColor is applied to all eight inputs.
        if ((dirtyFlags & 0x800028L) != 0) {
            this.userIdInput.setTextColor(textColor);
            this.passwordInput.setTextColor(textColor);
            this.confirmPasswordInput.setTextColor(textColor);
            this.emailInput.setTextColor(textColor);
            this.phoneInput.setTextColor(textColor);
            this.addressInput.setTextColor(textColor);
            this.postalCodeInput.setTextColor(textColor);
            this.cityInput.setTextColor(textColor);
        }
        // Runs only on a full refresh. Each input gets its inverse listener as a text watcher, and
        // fieldsInclude receives both click listeners and the cancel and send labels from
        // resources.
        if ((dirtyFlags & 0x800000L) != 0) {
            TextViewBindingAdapter.setTextWatcher(this.userIdInput, null, null, null, this.subjectListener);
            TextViewBindingAdapter.setTextWatcher(this.passwordInput, null, null, null, this.bodyListener);
            TextViewBindingAdapter.setTextWatcher(this.confirmPasswordInput, null, null, null, this.nameListener);
            TextViewBindingAdapter.setTextWatcher(this.emailInput, null, null, null, this.emailListener);
            TextViewBindingAdapter.setTextWatcher(this.phoneInput, null, null, null, this.phoneListener);
            TextViewBindingAdapter.setTextWatcher(this.addressInput, null, null, null, this.titleListener);
            TextViewBindingAdapter.setTextWatcher(this.postalCodeInput, null, null, null, this.addressListener);
            TextViewBindingAdapter.setTextWatcher(this.cityInput, null, null, null, this.cityListener);
            this.fieldsInclude.setPlayPauseListener(this.cancelClickListener);
            this.fieldsInclude.setArtist(getRoot().getResources().getString(R.string.cancel));
            this.fieldsInclude.setPreviousListener(this.sendClickListener);
            this.fieldsInclude.setTitle(getRoot().getResources().getString(R.string.send));
        }
        if ((dirtyFlags & 0x800408L) != 0) {
            ViewBindingAdapter.setBackground(this.passwordInput, passwordBackground);
        }
        // Trace: typing in passwordInput runs bodyListener and setEmail. If the model then
        // notifies BR.email, bit 0x10000 is set and 0x812000 matches in the next pass. getEmail is
        // read and setText finds the text already equal.
        if ((dirtyFlags & 0x812000L) != 0) {
            TextViewBindingAdapter.setText(this.passwordInput, formViewModelEmail);
        }
        if ((dirtyFlags & 0x800009L) != 0) {
            ViewBindingAdapter.setBackground(this.confirmPasswordInput, confirmPasswordBackground);
        }
        if ((dirtyFlags & 0x902000L) != 0) {
            TextViewBindingAdapter.setText(this.confirmPasswordInput, formViewModelError);
        }
        if ((dirtyFlags & 0x80000cL) != 0) {
            ViewBindingAdapter.setBackground(this.emailInput, emailBackground);
        }
        if ((dirtyFlags & 0xc02000L) != 0) {
            TextViewBindingAdapter.setText(this.emailInput, formViewModelOperatingSystem);
        }
        if ((dirtyFlags & 0x80000aL) != 0) {
            ViewBindingAdapter.setBackground(this.phoneInput, phoneBackground);
        }
        if ((dirtyFlags & 0x842000L) != 0) {
            TextViewBindingAdapter.setText(this.phoneInput, formViewModelText);
        }
        if ((dirtyFlags & 0x800108L) != 0) {
            ViewBindingAdapter.setBackground(this.addressInput, addressBackground);
        }
        if ((dirtyFlags & 0x882000L) != 0) {
            TextViewBindingAdapter.setText(this.addressInput, formViewModelTitle);
        }
        if ((dirtyFlags & 0x800808L) != 0) {
            ViewBindingAdapter.setBackground(this.postalCodeInput, postalCodeBackground);
        }
        if ((dirtyFlags & 0x80a000L) != 0) {
            TextViewBindingAdapter.setText(this.postalCodeInput, formViewModelUserName);
        }
        if ((dirtyFlags & 0x800208L) != 0) {
            ViewBindingAdapter.setBackground(this.cityInput, cityBackground);
        }
        if ((dirtyFlags & 0x822000L) != 0) {
            TextViewBindingAdapter.setText(this.cityInput, formViewModelUserNumber);
        }
        // 0x800008 means a full refresh or a new theme model; both included bindings receive the
        // same ThemeViewModel.
        if ((dirtyFlags & 0x800008L) != 0) {
            this.toolbarInclude.setViewModel(viewModel);
            this.fieldsInclude.setTrack(viewModel);
        }
        if ((dirtyFlags & 0x802040L) != 0) {
            this.toolbarInclude.setItemModel(formValuesObservable);
        }
        if ((dirtyFlags & 0x806000L) != 0) {
            // Boolean.valueOf boxes the busy flag for the setRepeat call on fieldsInclude.
            this.fieldsInclude.setRepeat(Boolean.valueOf(formViewModelShowTooltip));
        }
        // The included bindings run their own pending work after this binding has written its
        // values, toolbarInclude first.
        executeBindingsOn(this.toolbarInclude);
        executeBindingsOn(this.fieldsInclude);
    }

    /**
     * childId is the id given to each ViewClickListener: 1 cancels and 2 submits. A click with no
     * form model, or with any other id, does nothing.
     */
    @Override
    public final void onItemClick(int childId, View child) {
        switch (childId) {
            case 1: {
                ContactViewModel formViewModel = this.formViewModel;
                boolean formViewModelJavaLangObjectNull = false;
                formViewModelJavaLangObjectNull = (formViewModel != null);
                if (formViewModelJavaLangObjectNull) {
                    formViewModel.cancel();
                }
                break;
            }
            case 2: {
                ContactViewModel formViewModel = this.formViewModel;
                boolean formViewModelJavaLangObjectNull = false;
                formViewModelJavaLangObjectNull = (formViewModel != null);
                if (formViewModelJavaLangObjectNull) {
                    formViewModel.submit();
                }
                break;
            }
        }
    }

    static {
        // The view at index 1 hosts two included layouts, whose bindings take slots 10 and 11.
        sIncludes.setIncludes(1
                , new String[]{"layout_placeholder", "layout_dialog_buttons"}
                , new int[]{10, 11}
                , new int[]{R.layout.layout_placeholder, R.layout.layout_dialog_buttons});
        // These views have ids but no expressions; they still get slots so the constructor can
        // pass them on.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.tbContactForm, 12);
        sViewsWithIds.put(R.id.spMediaTypes, 13);
    }
}
