/*
 * Binds a login screen's views to a LoginViewModel, a ThemeViewModel and two click listeners, and
 * sends user edits back to the view model. Each setter and each observed change sets a bit in
 * mDirtyFlags and asks for a rebind. executeBindings then takes the bits, re-reads only the values
 * whose masks they touch, re-registers the observables it reads into their slots and pushes the
 * results to the views and to the included footerView. Inverse listeners carry checkbox and text
 * edits back to the view model. The footer's previous button and the user id field's editor action
 * call back into onItemClick and onAction, which hand off to the view model.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.content.res.ColorStateList;
import android.databinding.DataBindingComponent;
import android.databinding.InverseBindingListener;
import android.databinding.ObservableBoolean;
import android.databinding.ObservableField;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.Converters;
import android.databinding.adapters.TextViewBindingAdapter;
import android.databinding.adapters.ViewBindingAdapter;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.binding.CheckedTextBindings;
import de.lorbevex.ekz.onleihe.listeners.EditorActionListener;
import de.lorbevex.ekz.onleihe.listeners.ViewClickListener;
import de.lorbevex.ekz.onleihe.view.OnleiheTintableCheckedTextView;
import de.lorbevex.ekz.onleihe.viewmodel.LoginViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

/**
 * Implementing ClickHandler and EditorActionHandler lets the ViewClickListener and
 * EditorActionListener built in the constructor call back into onItemClick and onAction on this
 * binding.
 */
public class LoginFragmentBinding extends ReservationBindingBase implements ViewClickListener.ClickHandler, EditorActionListener.EditorActionHandler {

    /**
     * Sized for the 15 views that mapBindings collects into the objs array the constructor
     * unpacks.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = new ViewDataBinding.IncludedLayouts(15);

    /**
     * Views that have ids but no bindings; scrollView is placed at index 14 of the objs array.
     */
    private static final SparseIntArray sViewsWithIds;

    static {
        // The root view at index 0 includes layout_dialog_buttons, whose binding is stored at
        // index 13 and handed to the superclass.
        sIncludes.setIncludes(0, new String[]{"layout_dialog_buttons"}, new int[]{13}, new int[]{R.layout.layout_dialog_buttons});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.scrollView, 14);
    }

    /**
     * Two-way binding for the checkbox: after a click, reads the checked state and writes it into
     * viewModel.rememberPassword. If the view model or that field is null, the click is dropped
     * without error. It is attached to statusCheckbox only during a full rebind.
     */
    private InverseBindingListener checkedChangedListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            boolean newValue = statusCheckbox.isChecked();
            LoginViewModel viewModel = LoginFragmentBinding.this.viewModel;
            if (viewModel != null) {
                ObservableBoolean rememberPassword = viewModel.rememberPassword;
                if (rememberPassword != null) {
                    rememberPassword.set(newValue);
                }
            }
        }
    };
    /**
     * Runs after each edit of userInput and passes the current text to viewModel.setUserId; does
     * nothing while no view model is set.
     */
    private InverseBindingListener userIdChangedListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            String callbackArg0 = TextViewBindingAdapter.getTextString(userInput);
            LoginViewModel viewModel = LoginFragmentBinding.this.viewModel;
            if (viewModel != null) {
                viewModel.setUserId(callbackArg0);
            }
        }
    };

    /**
     * Same as the user id listener, but for passInput and viewModel.setUserPass.
     */
    private InverseBindingListener passwordChangedListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            String callbackArg0 = TextViewBindingAdapter.getTextString(passInput);
            LoginViewModel viewModel = LoginFragmentBinding.this.viewModel;
            if (viewModel != null) {
                viewModel.setUserPass(callbackArg0);
            }
        }
    };

    /**
     * Bit layout of mDirtyFlags: bits 0x1 to 0x8000 mark a change in registration slots 0 to 15.
     * 0x10000 and 0x20000 mark the primary and secondary click listeners. 0x40000, 0x80000,
     * 0x100000 and 0x200000 mark view model properties BR.librarySelected, BR.userId, BR.userPass
     * and BR.submitEnabled. 0x400000 means rebind everything.
     */
    private long mDirtyFlags = -1L;

    private final LinearLayout mboundView1;

    private final Toolbar mboundView10;

    private final TextView errorText;

    private final ProgressBar mboundView9;

    private final TextInputLayout mboundView4;

    private final TextInputLayout passwordLayout;

    private final View.OnClickListener loginClickListener;
    private final TextView.OnEditorActionListener editorActionListener;

    /**
     * objs holds the views in the order mapBindings found them, so each index must match the
     * layout: for example 4 is the confirm button, 13 the included footer binding and 14 the
     * scroll view.
     */
    private LoginFragmentBinding(DataBindingComponent bindingComponent, View root, Object[] objs) {
        // 16 is the number of observable slots, 0 to 15, that updateRegistration and onFieldChange
        // use.
        super(bindingComponent, root, 16,
                (Button) objs[4],
                (OnleiheTintableCheckedTextView) objs[11],
                (TextInputEditText) objs[10],
                (TextInputEditText) objs[8],
                (AbstractPlayerControlsBinding) objs[13],
                (LinearLayout) objs[5],
                (LinearLayout) objs[3],
                (ScrollView) objs[14],
                (TextView) objs[6]
        );
        // Clears the tags once mapBindings has located the views, so they keep no binding markers.
        confirmButton.setTag(null);
        statusCheckbox.setTag(null);
        userInput.setTag(null);
        passInput.setTag(null);
        rightContainer.setTag(null);
        mboundView1 = (LinearLayout) objs[0];
        mboundView1.setTag(null);

        mboundView10 = (Toolbar) objs[1];
        mboundView10.setTag(null);

        errorText = (TextView) objs[12];
        errorText.setTag(null);

        mboundView9 = (ProgressBar) objs[2];
        mboundView9.setTag(null);

        mboundView4 = (TextInputLayout) objs[7];
        mboundView4.setTag(null);

        passwordLayout = (TextInputLayout) objs[9];
        passwordLayout.setTag(null);

        leftContainer.setTag(null);
        summaryText.setTag(null);

        setRootTag(root);
        // Both listeners must exist before invalidateAll, because the first full pass of
        // executeBindings attaches them to the footer and to userInput. The ids 2 and 1 are passed
        // back as sourceId, and the handlers below ignore them.
        loginClickListener = new ViewClickListener(this, 2);
        editorActionListener = new EditorActionListener(this, 1);
        // Forces the first executeBindings to bind every view.
        invalidateAll();
    }

    public LoginFragmentBinding(DataBindingComponent component, View root) {
        // 15 is the number of view entries mapBindings fills.
        this(component, root, mapBindings(component, root, 15, sIncludes, sViewsWithIds));
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Replaces rather than ORs the flags. Every mask tested in executeBindings contains
            // 0x400000, so this one bit makes each step of the next pass run.
            mDirtyFlags = 0x400000L;
        }
        // The footer keeps its own dirty state, so it has to be invalidated separately to be fully
        // rebound too.
        footerView.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Pending work exists if this binding has any dirty bit or the included footer does.
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (footerView.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        switch (variableId) {
            case BR.cancelListener: {
                setPrimaryClickListener((View.OnClickListener) variable);
                break;
            }
            case BR.themeVM: {
                setModel((ThemeViewModel) variable);
                break;
            }
            case BR.selectLibraryListener: {
                setSecondaryClickListener((View.OnClickListener) variable);
                break;
            }
            case BR.viewModel: {
                setViewModel((LoginViewModel) variable);
                break;
            }
            default: {
                return false;
            }
        }
        return true;
    }

    @Override
    public void setPrimaryClickListener(View.OnClickListener ClickListener) {
        // Bit 0x10000 is read by mask 0x410000, which passes this listener to
        // footerView.setNextListener.
        primaryClickListener = ClickListener;
        synchronized (this) {
            mDirtyFlags |= 0x10000;
        }
        notifyPropertyChanged(BR.cancelListener);
        super.requestRebind();
    }

    @Override
    public void setModel(ThemeViewModel Model) {
        // Registers the new model in slot 3 before storing it, so the model's own change
        // notifications reach onChangeLoginSettings. Bit 8 is slot 3's bit and makes every
        // theme-derived value be re-read.
        updateRegistration(3, Model);
        model = Model;
        synchronized (this) {
            mDirtyFlags |= 8;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }

    @Override
    public void setSecondaryClickListener(View.OnClickListener ClickListener) {
        // Bit 0x20000 is read by mask 0x420000, which makes this the confirm button's click
        // listener.
        secondaryClickListener = ClickListener;
        synchronized (this) {
            mDirtyFlags |= 0x20000;
        }
        notifyPropertyChanged(BR.selectLibraryListener);
        super.requestRebind();
    }

    @Override
    public void setViewModel(LoginViewModel ViewModel) {
        // Slot 15 and bit 0x8000 go together. The bit appears in every view-model mask in
        // executeBindings, so a new view model causes all its values to be re-read.
        updateRegistration(15, ViewModel);
        viewModel = ViewModel;
        synchronized (this) {
            mDirtyFlags |= 0x8000;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    /**
     * localFieldId is the slot passed to updateRegistration. Each handler maps BR._all, a change
     * of the whole object, to that slot's dirty bit and reports any other fieldId as not handled.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Each slot number must match the updateRegistration call for that observable in the
        // setters or in executeBindings, or the change sets the wrong bit.
        switch (localFieldId) {
            case 0:
                return onChangeButtonsBinding(
                        (AbstractPlayerControlsBinding) object,
                        fieldId
                );
            case 1:
                return onChangeRememberMe(
                        (ObservableBoolean) object,
                        fieldId
                );
            case 2:
                return onChangeAutoLogin(
                        (ObservableBoolean) object,
                        fieldId
                );
            case 3:
                return onChangeLoginSettings(
                        (ThemeViewModel) object,
                        fieldId
                );
            case 4:
                return onChangeTextColor(
                        (ObservableField<ColorStateList>) object,
                        fieldId
                );
            case 5:
                return onChangeTextColorRes(
                        (ObservableInt) object,
                        fieldId
                );
            case 6:
                return onChangeUserIdHint(
                        (ObservableField<String>) object,
                        fieldId
                );
            case 7:
                return onChangePasswordHint(
                        (ObservableField<String>) object,
                        fieldId
                );
            case 8:
                return onChangeUserIdText(
                        (ObservableField<String>) object,
                        fieldId
                );
            case 9:
                return onChangePasswordText(
                        (ObservableField<String>) object,
                        fieldId
                );
            case 10:
                return onChangeUserIdIcon(
                        (ObservableField<Drawable>) object,
                        fieldId
                );
            case 11:
                return onChangePasswordIcon(
                        (ObservableField<Drawable>) object,
                        fieldId
                );
            case 12:
                return onChangeHint(
                        (ObservableField<CharSequence>) object,
                        fieldId
                );
            case 13:
                return onChangeProgressVisible(
                        (ObservableBoolean) object,
                        fieldId
                );
            case 14:
                return onChangeErrorText(
                        (ObservableField<String>) object,
                        fieldId
                );
            case 15:
                return onChangeLoginViewModel(
                        (LoginViewModel) object,
                        fieldId
                );
            default:
                return false;
        }
    }

    /**
     * Bit 0x1 makes hasPendingBindings report true until the next executeBindings clears the
     * flags.
     */
    private boolean onChangeButtonsBinding(AbstractPlayerControlsBinding ButtonsBinding, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    mDirtyFlags |= 0x1;
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Slot 1 holds viewModel.loginFormVisible, registered in executeBindings. Bit 0x2 hits mask
     * 0x408002, which recomputes rightContainer's visibility.
     */
    private boolean onChangeRememberMe(ObservableBoolean RememberMe, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    mDirtyFlags |= 0x2;
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Slot 2 holds viewModel.rememberPassword. Bit 0x4 hits mask 0x408004, which re-applies the
     * checkbox state.
     */
    private boolean onChangeAutoLogin(ObservableBoolean AutoLogin, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    mDirtyFlags |= 0x4;
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Slot 3 holds the ThemeViewModel itself. Bit 0x8 is in all four theme masks and in 0x400008,
     * so colors, backgrounds and footerView.setTrack are all redone.
     */
    private boolean onChangeLoginSettings(ThemeViewModel LoginSettings, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    mDirtyFlags |= 0x8;
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Slot 4 holds model.secondaryColorStates. Bit 0x10 redoes the confirm button's text color.
     */
    private boolean onChangeTextColor(ObservableField<ColorStateList> TextColor, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    mDirtyFlags |= 0x10;
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Slot 5 holds model.primaryColor. Bit 0x20 redoes the button background, the checkbox tint,
     * the input text colors and the progress tint.
     */
    private boolean onChangeTextColorRes(ObservableInt TextColorRes, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    mDirtyFlags |= 0x20;
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Slot 6 holds viewModel.userIdLabel. Bit 0x40 redoes the user id hint, including its fallback
     * string.
     */
    private boolean onChangeUserIdHint(ObservableField<String> UserIdHint, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    mDirtyFlags |= 0x40;
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Slot 7 holds viewModel.title. Bit 0x80 redoes the toolbar title.
     */
    private boolean onChangePasswordHint(ObservableField<String> PasswordHint, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    mDirtyFlags |= 0x80;
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Slot 8 holds viewModel.userPassLabel. Bit 0x100 redoes the password hint.
     */
    private boolean onChangeUserIdText(ObservableField<String> UserIdText, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    mDirtyFlags |= 0x100;
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Slot 9 holds viewModel.cancelText. Bit 0x200 passes it again to footerView.setAlbum.
     */
    private boolean onChangePasswordText(ObservableField<String> PasswordText, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    mDirtyFlags |= 0x200;
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Slot 10 holds model.textFieldBackground for the user id field. Bit 0x400 re-applies that
     * background.
     */
    private boolean onChangeUserIdIcon(ObservableField<Drawable> UserIdIcon, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    mDirtyFlags |= 0x400;
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Slot 11 holds the same model.textFieldBackground, this time for passInput. Bit 0x800
     * re-applies passInput's background.
     */
    private boolean onChangePasswordIcon(ObservableField<Drawable> PasswordIcon, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    mDirtyFlags |= 0x800;
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Slot 12 holds viewModel.hint. Bit 0x1000 redoes summaryText, falling back to the default
     * hint when the value is null.
     */
    private boolean onChangeHint(ObservableField<CharSequence> Hint, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    mDirtyFlags |= 0x1000;
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Slot 13 holds viewModel.loading. Bit 0x2000 redoes the progress bar's visibility.
     */
    private boolean onChangeProgressVisible(ObservableBoolean ProgressVisible, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    mDirtyFlags |= 0x2000;
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Slot 14 holds viewModel.errorMessage. Bit 0x4000 redoes errorText's text and visibility
     * together.
     */
    private boolean onChangeErrorText(ObservableField<String> ErrorText, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    mDirtyFlags |= 0x4000;
                }
                return true;

            }
            default: {
                return false;
            }
        }
    }

    /**
     * Besides BR._all, only properties BR.librarySelected, BR.userId, BR.userPass and
     * BR.submitEnabled of the view model trigger a rebind. Other property ids are ignored.
     */
    private boolean onChangeLoginViewModel(LoginViewModel LoginViewModel, int fieldId) {
        switch (fieldId) {
            // A whole-object change uses the same bit as setViewModel, so every value read from
            // the view model is refreshed.
            case BR._all: {
                synchronized (this) {
                    mDirtyFlags |= 0x8000;
                }
                return true;
            }
            case BR.librarySelected: {
                synchronized (this) {
                    mDirtyFlags |= 0x40000;
                }
                return true;
            }
            case BR.userId: {
                synchronized (this) {
                    mDirtyFlags |= 0x80000;
                }
                return true;
            }
            case BR.userPass: {
                synchronized (this) {
                    mDirtyFlags |= 0x100000;
                }
                return true;
            }
            case BR.submitEnabled: {
                synchronized (this) {
                    mDirtyFlags |= 0x200000;
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    @Override
    protected void executeBindings() {
        // The flags are copied and cleared under the lock. A change that arrives while views are
        // being updated sets fresh bits and schedules another pass instead of being lost.
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0L;
        }
        // Reads the fields into locals once, so the whole pass uses one consistent set of objects
        // even if a setter runs at the same time.
        View.OnClickListener primaryClickListener = this.primaryClickListener;
        ThemeViewModel model = this.model;
        View.OnClickListener secondaryClickListener = this.secondaryClickListener;
        LoginViewModel viewModel = this.viewModel;
        ColorStateList buttonTextColor;
        int primaryColor;
        Drawable userIdBackground;
        Drawable passwordBackground;
        // 0x400c38 is the union of the four theme masks below: 0x400018, 0x400028, 0x400408 and
        // 0x400808. Example: if only primaryColor changed, dirtyFlags is 0x20. Only the 0x400028
        // branch reads a value, and buttonTextColor stays null. That null is never applied,
        // because the button text color step later tests 0x400018.
        if ((0x400c38L & dirtyFlags) != 0L) {
            if ((dirtyFlags & 0x400018L) != 0L) {
                ObservableField<ColorStateList> buttonTextColorField = model != null ? model.secondaryColorStates : null;
                // Moves slot 4 onto the field of the current model. With no model, null is
                // registered, which clears the slot so a replaced model's field no longer triggers
                // rebinds.
                updateRegistration(4, buttonTextColorField);
                buttonTextColor = buttonTextColorField != null ? buttonTextColorField.get() : null;
            } else {
                buttonTextColor = null;
            }
            if ((dirtyFlags & 0x400028L) != 0L) {
                ObservableInt primaryColorField = model != null ? model.primaryColor : null;
                updateRegistration(5, primaryColorField);
                // With no theme the color is 0, so the later steps apply color 0 to the button
                // background and tints.
                primaryColor = primaryColorField != null ? primaryColorField.get() : 0;
            } else {
                primaryColor = 0;
            }
            if ((dirtyFlags & 0x400408L) != 0L) {
                ObservableField<Drawable> inputBackgroundField = model != null ? model.textFieldBackground : null;
                updateRegistration(10, inputBackgroundField);
                userIdBackground = inputBackgroundField != null ? inputBackgroundField.get() : null;
            } else {
                userIdBackground = null;
            }
            if ((dirtyFlags & 0x400808L) != 0L) {
                ObservableField<Drawable> secondaryInputBackgroundField = model != null ? model.textFieldBackground : null;
                updateRegistration(11, secondaryInputBackgroundField);
                passwordBackground = secondaryInputBackgroundField != null ? secondaryInputBackgroundField.get() : null;
            } else {
                passwordBackground = null;
            }
        } else {
            buttonTextColor = null;
            userIdBackground = null;
            passwordBackground = null;
            primaryColor = 0;
        }
        String userId;
        boolean loginEnabled;
        boolean userIdHintMissing;
        String title;
        boolean titleMissing;
        boolean passwordHintMissing;
        CharSequence hint;
        boolean hintMissing;
        int progressVisibility;
        String errorMessage;
        int errorVisibility;
        boolean rememberPassword;
        String password;
        int leftContainerVisibility;
        String buttonText;
        int rightContainerVisibility;
        String passwordHint;
        String userIdHint;
        // 0x7cf3c6 is the union of every view-model mask tested in this block. If none of those
        // bits is set, all view-model values take the defaults in the else branch.
        if ((0x7cf3c6L & dirtyFlags) != 0L) {
            // userId is re-read when the view model is swapped or property BR.userPass changes.
            // loginEnabled is re-read on a swap or property BR.submitEnabled.
            userId = (dirtyFlags & 0x508000L) != 0L && viewModel != null ? viewModel.getUserId() : null;
            // The submit state comes from hasCredentials and is later passed to
            // footerView.setShuffle.
            loginEnabled = (dirtyFlags & 0x608000L) != 0L && viewModel != null ? viewModel.hasCredentials() : false;
            long rightContainerFlags = dirtyFlags & 0x408002L;
            if (rightContainerFlags != 0L) {
                ObservableBoolean rightContainerVisibleField = viewModel != null ? viewModel.loginFormVisible : null;
                updateRegistration(1, rightContainerVisibleField);
                boolean rightContainerVisible = rightContainerVisibleField != null ? rightContainerVisibleField.get() : false;
                if (rightContainerFlags != 0L) {
                    // Marks the chosen branch in a bit above the property bits. dirtyFlags is a
                    // local here, so these marks last only for this pass.
                    dirtyFlags |= rightContainerVisible ? 67108864L : 33554432L;
                }
                // 8 is View.GONE and 0 is View.VISIBLE. The right container is hidden when
                // loginFormVisible is false or missing.
                rightContainerVisibility = !rightContainerVisible ? 8 : 0;
            } else {
                rightContainerVisibility = 0;
            }
            if ((dirtyFlags & 0x408004L) != 0L) {
                ObservableBoolean rememberPasswordField = viewModel != null ? viewModel.rememberPassword : null;
                updateRegistration(2, rememberPasswordField);
                rememberPassword = rememberPasswordField != null ? rememberPasswordField.get() : false;
            } else {
                rememberPassword = false;
            }
            long userIdHintFlags = dirtyFlags & 0x408040L;
            if (userIdHintFlags != 0L) {
                ObservableField<String> userIdHintField = viewModel != null ? viewModel.userIdLabel : null;
                updateRegistration(6, userIdHintField);
                userIdHint = userIdHintField != null ? userIdHintField.get() : null;
                // A null label is remembered here so that the later fallback step can replace it
                // with the default string resource.
                userIdHintMissing = userIdHint == null;
                if (userIdHintFlags != 0L) {
                    dirtyFlags |= userIdHintMissing ? 268435456L : 134217728L;
                }
            } else {
                userIdHint = null;
                userIdHintMissing = false;
            }
            long titleFlags = dirtyFlags & 0x408080L;
            if (titleFlags != 0L) {
                ObservableField<String> titleField = viewModel != null ? viewModel.title : null;
                updateRegistration(7, titleField);
                title = titleField != null ? titleField.get() : null;
                titleMissing = title == null;
                if (titleFlags != 0L) {
                    dirtyFlags |= titleMissing ? 274877906944L : 137438953472L;
                }
            } else {
                title = null;
                titleMissing = false;
            }
            // The password is re-read when the view model is swapped or property BR.userId changes.
            if ((dirtyFlags & 0x488000L) != 0L && viewModel != null) {
                password = viewModel.getUserPass();
            } else {
                password = null;
            }
            long passwordHintFlags = dirtyFlags & 0x408100L;
            if (passwordHintFlags != 0L) {
                ObservableField<String> passwordHintField = viewModel != null ? viewModel.userPassLabel : null;
                updateRegistration(8, passwordHintField);
                passwordHint = passwordHintField != null ? passwordHintField.get() : null;
                passwordHintMissing = passwordHint == null;
                if (passwordHintFlags != 0L) {
                    dirtyFlags |= passwordHintMissing ? 16777216L : 8388608L;
                }
            } else {
                passwordHint = null;
                passwordHintMissing = false;
            }
            if ((dirtyFlags & 0x408200L) != 0L) {
                ObservableField<String> buttonTextField = viewModel != null ? viewModel.cancelText : null;
                updateRegistration(9, buttonTextField);
                buttonText = buttonTextField != null ? buttonTextField.get() : null;
            } else {
                buttonText = null;
            }
            long hintFlags = dirtyFlags & 0x409000L;
            if (hintFlags != 0L) {
                ObservableField<CharSequence> hintField = viewModel != null ? viewModel.hint : null;
                updateRegistration(12, hintField);
                hint = hintField != null ? hintField.get() : null;
                hintMissing = hint == null;
                if (hintFlags != 0L) {
                    dirtyFlags |= hintMissing ? 1073741824L : 536870912L;
                }
            } else {
                hint = null;
                hintMissing = false;
            }
            long leftContainerFlags = dirtyFlags & 0x448000L;
            if (leftContainerFlags != 0L) {
                // leftContainer follows property BR.librarySelected of the view model, not an
                // observable field, so no slot is registered for it.
                boolean leftContainerHidden = viewModel != null ? viewModel.hasLibrary() : false;
                if (leftContainerFlags != 0L) {
                    dirtyFlags |= leftContainerHidden ? 68719476736L : 34359738368L;
                }
                leftContainerVisibility = leftContainerHidden ? 8 : 0;
            } else {
                leftContainerVisibility = 0;
            }
            long loadingFlags = dirtyFlags & 0x40a000L;
            if (loadingFlags != 0L) {
                ObservableBoolean loadingField = viewModel != null ? viewModel.loading : null;
                updateRegistration(13, loadingField);
                boolean loading = loadingField != null ? loadingField.get() : false;
                if (loadingFlags != 0L) {
                    dirtyFlags |= loading ? 17179869184L : 8589934592L;
                }
                // The progress bar is shown only while loading is true; a missing field counts as
                // not loading.
                progressVisibility = !loading ? 8 : 0;
            } else {
                progressVisibility = 0;
            }
            long errorFlags = dirtyFlags & 0x40c000L;
            if (errorFlags != 0L) {
                ObservableField<String> errorMessageField = viewModel != null ? viewModel.errorMessage : null;
                updateRegistration(14, errorMessageField);
                errorMessage = errorMessageField != null ? errorMessageField.get() : null;
                // Any non-null message, even an empty one, makes errorText visible; null hides it.
                boolean hasError = errorMessage != null;
                if (errorFlags != 0L) {
                    dirtyFlags |= hasError ? 4294967296L : 2147483648L;
                }
                errorVisibility = !hasError ? 8 : 0;
            } else {
                errorMessage = null;
                errorVisibility = 0;
            }
        } else {
            password = null;
            buttonText = null;
            userId = null;
            title = null;
            userIdHint = null;
            passwordHint = null;
            hint = null;
            errorMessage = null;
            rememberPassword = false;
            rightContainerVisibility = 0;
            userIdHintMissing = false;
            loginEnabled = false;
            titleMissing = false;
            passwordHintMissing = false;
            hintMissing = false;
            errorVisibility = 0;
            progressVisibility = 0;
            leftContainerVisibility = 0;
        }
        // Missing texts fall back to the default string resources
        long passwordHintFlags = dirtyFlags & 0x408100L;
        if (passwordHintFlags != 0L) {
            if (passwordHintMissing) {
                passwordHint = passwordLayout.getResources().getString(R.string.login_user_pass_field);
            }
        } else {
            passwordHint = null;
        }
        long userIdHintFlags = dirtyFlags & 0x408040L;
        if (userIdHintFlags != 0L) {
            if (userIdHintMissing) {
                userIdHint = mboundView4.getResources().getString(R.string.login_user_id_field);
            }
        } else {
            userIdHint = null;
        }
        long hintFlags = dirtyFlags & 0x409000L;
        if (hintFlags != 0L) {
            if (hintMissing) {
                hint = summaryText.getResources().getString(R.string.login_hint);
            }
        } else {
            hint = null;
        }
        long titleFlags = dirtyFlags & 0x408080L;
        // Nested choice: null when the title mask is not hit, otherwise the login_title resource
        // if the view model's title is null, else that title.
        String toolbarTitle = titleFlags != 0L ? titleMissing ? mboundView10.getResources().getString(R.string.login_title) : title : null;
        if ((dirtyFlags & 0x400028L) != 0L) {
            // Uses one theme color for the button background, the checkbox tint, both input text
            // colors and the progress tint.
            ViewBindingAdapter.setBackground(confirmButton, Converters.convertColorToDrawable(primaryColor));
            statusCheckbox.setViewLibTintColorList(Converters.convertColorToColorStateList(primaryColor));
            userInput.setTextColor(primaryColor);
            passInput.setTextColor(primaryColor);
            // setIndeterminateTintList exists only from API level 21, so older devices keep the
            // default progress tint.
            if (getBuildSdkInt() >= 21) {
                mboundView9.setIndeterminateTintList(Converters.convertColorToColorStateList(primaryColor));
            }
        }
        if ((dirtyFlags & 0x420000L) != 0L) {
            confirmButton.setOnClickListener(secondaryClickListener);
        }
        if ((dirtyFlags & 0x400018L) != 0L) {
            confirmButton.setTextColor(buttonTextColor);
        }
        if ((dirtyFlags & 0x408004L) != 0L) {
            CheckedTextBindings.setChecked(statusCheckbox, rememberPassword);
        }
        // Wiring that runs only on a full rebind after invalidateAll: the inverse listeners, the
        // editor action handler, the footer's previous listener (which triggers login) and the
        // footer title.
        if ((dirtyFlags & 0x400000L) != 0L) {
            CheckedTextBindings.setOnClickListener(statusCheckbox, (View.OnClickListener) null, checkedChangedListener);
            userInput.setOnEditorActionListener(editorActionListener);
            // The text watchers report every edit through the inverse listeners. A property
            // notification that comes back then reaches setText below, which leaves the view alone
            // when the text is unchanged, so the round trip does not keep rewriting the field.
            TextViewBindingAdapter.setTextWatcher(userInput, (TextViewBindingAdapter.BeforeTextChanged) null, (TextViewBindingAdapter.OnTextChanged) null, (TextViewBindingAdapter.AfterTextChanged) null, userIdChangedListener);
            TextViewBindingAdapter.setTextWatcher(passInput, (TextViewBindingAdapter.BeforeTextChanged) null, (TextViewBindingAdapter.OnTextChanged) null, (TextViewBindingAdapter.AfterTextChanged) null, passwordChangedListener);
            footerView.setPreviousListener(loginClickListener);
            footerView.setTitle(getRoot().getResources().getString(R.string.login));
        }
        if ((dirtyFlags & 0x400408L) != 0L) {
            ViewBindingAdapter.setBackground(userInput, userIdBackground);
        }
        if ((dirtyFlags & 0x508000L) != 0L) {
            // The user id text is written only when the view model is replaced or one of the
            // view-model bits in mask 0x508000 is set; theme changes alone never overwrite what
            // the user typed.
            TextViewBindingAdapter.setText(userInput, userId);
        }
        if ((dirtyFlags & 0x400808L) != 0L) {
            ViewBindingAdapter.setBackground(passInput, passwordBackground);
        }
        if ((dirtyFlags & 0x488000L) != 0L) {
            TextViewBindingAdapter.setText(passInput, password);
        }
        // The primary (cancel) listener is passed to footerView.setNextListener, while
        // loginClickListener was set as the previous listener during the full rebind.
        if ((dirtyFlags & 0x410000L) != 0L) {
            footerView.setNextListener(primaryClickListener);
        }
        if ((dirtyFlags & 0x408200L) != 0L) {
            footerView.setAlbum(buttonText);
        }
        // Enables or disables submitting according to whether the view model reports credentials;
        // with no view model the value is false.
        if ((dirtyFlags & 0x608000L) != 0L) {
            footerView.setShuffle(loginEnabled);
        }
        // The footer receives the whole ThemeViewModel each time the model is replaced or changes
        // as a whole.
        if ((dirtyFlags & 0x400008L) != 0L) {
            footerView.setTrack(model);
        }
        if ((dirtyFlags & 0x408002L) != 0L) {
            rightContainer.setVisibility(rightContainerVisibility);
        }
        if (titleFlags != 0L) {
            mboundView10.setTitle(toolbarTitle);
        }
        // Text and visibility are set together so a cleared message also hides the view.
        if ((dirtyFlags & 0x40c000L) != 0L) {
            TextViewBindingAdapter.setText(errorText, errorMessage);
            errorText.setVisibility(errorVisibility);
        }
        if ((dirtyFlags & 0x40a000L) != 0L) {
            mboundView9.setVisibility(progressVisibility);
        }
        if (userIdHintFlags != 0L) {
            mboundView4.setHint(userIdHint);
        }
        if (passwordHintFlags != 0L) {
            passwordLayout.setHint(passwordHint);
        }
        if ((dirtyFlags & 0x448000L) != 0L) {
            leftContainer.setVisibility(leftContainerVisibility);
        }
        if (hintFlags != 0L) {
            TextViewBindingAdapter.setText(summaryText, hint);
        }
        // Runs the footer's own pending bindings after all of its variables have been set in this
        // pass.
        executeBindingsOn(footerView);
    }

    /**
     * Both sourceId and view are ignored, so any click routed here starts a login; with no view
     * model the click has no effect.
     */
    @Override
    public final void onItemClick(int sourceId, View view) {
        LoginViewModel viewModel = this.viewModel;
        if (viewModel != null) {
            viewModel.login();
        }
    }

    @Override
    public final boolean onAction(int sourceId, TextView view, int actionId, KeyEvent keyEvent) {
        LoginViewModel viewModel = this.viewModel;
        return viewModel != null ? viewModel.handleEditorAction(actionId, keyEvent) : false;
    }
}
