/*
 * Binds a form of two TextInputEditText fields, each inside a TextInputLayout, to a ThemeViewModel
 * and a LoginItem in both directions. The appearance supplies the text colour and the two field
 * backgrounds. The login supplies the username and password text, and its activated flag hides
 * both layouts. Typed text flows back through two InverseBindingListener instances that write into
 * the bound LoginItem. Setters and observable callbacks only OR bits into mDirtyFlags and request
 * a rebind, and executeBindings takes and clears them under a lock before touching the views whose
 * masks are hit.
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
import android.support.design.widget.TextInputLayout;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.accounts.AccountOverviewViewModel.LoginItem;

public class LoginBinding extends LoginBindingBase {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    private static final SparseIntArray sViewsWithIds = null;

    /**
     * The root layout, at bindings[0]. Its tag is cleared, but no value is bound to it.
     */
    private final LinearLayout container;

    /**
     * Shown or hidden together with passwordLayout according to the login's activated flag.
     */
    private final TextInputLayout usernameLayout;

    private final TextInputLayout passwordLayout;

    /**
     * Runs when usernameInput's text changes. It is attached through a text watcher on a full
     * rebind, and it copies the field's current text into the bound login.
     */
    private InverseBindingListener usernameChangedListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of login.getUsername()
            java.lang.String usernameTextObject = TextViewBindingAdapter.getTextString(usernameInput);
            // Reads the login field at the moment of the change, so a login set later still
            // receives edits. With none bound, the typed text is dropped.
            LoginItem loginid_null_login_null = login != null ? login : null;
            // if loginid_null_login_null != null
            boolean loginid_null_login_nullJavaLangObjectNull = false;

            loginid_null_login_nullJavaLangObjectNull = (loginid_null_login_null) != (null);
            if (loginid_null_login_nullJavaLangObjectNull) {

                loginid_null_login_null.setUsername(usernameTextObject);
            }
        }
    };
    /**
     * The mirror of usernameChangedListener for passwordInput, writing through setPassword.
     */
    private InverseBindingListener passwordChangedListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of login.getPassword()
            java.lang.String passwordTextObject = TextViewBindingAdapter.getTextString(passwordInput);
            LoginItem loginid_null_login_null = login != null ? login : null;
            // if loginid_null_login_null != null
            boolean loginid_null_login_nullJavaLangObjectNull = false;

            loginid_null_login_nullJavaLangObjectNull = (loginid_null_login_null) != (null);
            if (loginid_null_login_nullJavaLangObjectNull) {

                loginid_null_login_null.setPassword(passwordTextObject);
            }
        }
    };

    /**
     * Dirty bits: 0x1 primary colour, 0x2 appearance, 0x4 search-field background, 0x8 login, 0x10
     * text-field background, 0x20 login field BR.activated, 0x40 field BR.activationEmail, 0x80
     * field BR.password, 0x100 full rebind.
     */
    private long mDirtyFlags = -1L;

    public LoginBinding(DataBindingComponent bindingComponent, View root) {
        // mapBindings finds 5 tagged views, indexed 0 to 4.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }

    private LoginBinding(DataBindingComponent bindingComponent, View root,
            Object[] bindings) {
        // The 5 local fields are the observed slots 0 to 4 in onFieldChange. In the view array,
        // indices 2 and 4 are the edit fields, and the layouts sit at 1 and 3.
        super(bindingComponent, root, 5,
                (TextInputEditText) bindings[2],
                (TextInputEditText) bindings[4]);
        this.usernameInput.setTag(null);
        this.passwordInput.setTag(null);
        this.container = (LinearLayout) bindings[0];
        this.container.setTag(null);
        this.usernameLayout = (TextInputLayout) bindings[1];
        this.usernameLayout.setTag(null);
        this.passwordLayout = (TextInputLayout) bindings[3];
        this.passwordLayout.setTag(null);
        // Links this binding to its root view so it can be retrieved from that view later.
        setRootTag(root);
        // invalidate target
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Only 0x100 remains after this assignment. Every mask in executeBindings contains it,
            // so all views are refreshed and both text watchers are attached.
            mDirtyFlags = 0x100L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // themeVM routes to setAppearance and viewModel to setLogin. Any other id returns false.
        switch (variableId) {
            case BR.themeVM :
                setAppearance((ThemeViewModel) variable);
                return true;
            case BR.viewModel :
                setLogin((LoginItem) variable);
                return true;
        }
        return false;
    }

    @Override
    public void setAppearance(ThemeViewModel Appearance) {
        // Slot 1 now watches the new appearance. Its three observable members are re-registered to
        // slots 0, 2 and 4 during the next executeBindings.
        updateRegistration(1, Appearance);
        this.appearance = Appearance;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }

    @Override
    public void setLogin(LoginItem Login) {
        // Slot 3 observes the LoginItem, so its property notifications reach onChangeLogin.
        updateRegistration(3, Login);
        this.login = Login;
        synchronized (this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The slot numbers follow the updateRegistration calls: 0 primary colour, 1 appearance, 2
        // searchFieldBackground, 3 login and 4 textFieldBackground.
        switch (localFieldId) {
            case 0 :
                return onChangeAppearanceColor((ObservableInt) object, fieldId);
            case 1 :
                return onChangeAppearance((ThemeViewModel) object, fieldId);
            case 2 :
                // This unchecked cast relies on slot 2 only ever being registered with an
                // ObservableField of Drawable.
                return onChangePasswordIcon((ObservableField<Drawable>) object, fieldId);
            case 3 :
                return onChangeLogin((LoginItem) object, fieldId);
            case 4 :
                return onChangeUsernameIcon((ObservableField<Drawable>) object, fieldId);
        }
        return false;
    }

    private boolean onChangeAppearanceColor(ObservableInt AppearanceColor, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeAppearance(ThemeViewModel Appearance, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangePasswordIcon(ObservableField<Drawable> PasswordIcon, int fieldId) {
        // A new value in the search-field background holder sets 0x4, which only the 0x106 mask
        // reads.
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    /**
     * Field BR.activated feeds visibility (mask 0x128), BR.activationEmail the username text
     * (0x148) and BR.password the password text (0x188). BR._all (whole object) marks all three
     * through 0x8.
     */
    private boolean onChangeLogin(LoginItem Login, int fieldId) {
        // Whole-object changes, and a newly set login, share bit 0x8, which every login mask
        // contains.
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x8L;
            }
            return true;
        }
        else if (fieldId == BR.activated) {
            synchronized (this) {
                mDirtyFlags |= 0x20L;
            }
            return true;
        }
        else if (fieldId == BR.activationEmail) {
            synchronized (this) {
                mDirtyFlags |= 0x40L;
            }
            return true;
        }
        else if (fieldId == BR.password) {
            synchronized (this) {
                mDirtyFlags |= 0x80L;
            }
            return true;
        }
        // Other login property ids return false, and no rebind is scheduled for them.
        return false;
    }

    private boolean onChangeUsernameIcon(ObservableField<Drawable> UsernameIcon, int fieldId) {
        // Bit 0x10 feeds only the 0x112 mask, which sets usernameInput's background.
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Snapshot and clear under the lock. Bits set by another thread during this pass stay in
        // the field for a further rebind.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        int AppearancePrimaryColor = 0;
        ThemeViewModel appearance = this.appearance;
        java.lang.String usernameTextObject = null;
        android.graphics.drawable.Drawable AppearanceSearchFieldBackground = null;
        android.graphics.drawable.Drawable AppearanceTextFieldBackground = null;
        java.lang.String passwordTextObject = null;
        int usernameLayoutVISIBLELoginActivatedJavaLangObjectNull = 0;
        LoginItem login = this.login;

        // 0x117 gathers every appearance-related bit plus a full rebind. Each of the three reads
        // below has its own narrower mask.
        if ((dirtyFlags & 0x117L) != 0) {



                // 0x103 covers a full rebind, a new appearance or a changed colour. For example,
                // setAppearance sets 0x2, so the colour is reread and slot 0 moves to the new
                // holder.
                if ((dirtyFlags & 0x103L) != 0) {


                        ObservableInt AppearancePrimaryColor1 = null;
                        if (appearance != null) {
                            // read appearance.primaryColor
                            AppearancePrimaryColor1 = appearance.primaryColor;
                        }


                        // Re-registering each pass keeps slot 0 on the current colour holder. With
                        // no appearance the colour stays 0.
                        updateRegistration(0, AppearancePrimaryColor1);


                        if (AppearancePrimaryColor1 != null) {
                            // read appearance.primaryColor.get()
                            AppearancePrimaryColor = AppearancePrimaryColor1.get();
                        }
                }
                // 0x106 selects the search-field background, observed through slot 2.
                if ((dirtyFlags & 0x106L) != 0) {


                        ObservableField<Drawable> AppearanceSearchFieldBackground1 = null;
                        if (appearance != null) {
                            // read appearance.searchFieldBackground
                            AppearanceSearchFieldBackground1 = appearance.searchFieldBackground;
                        }


                        updateRegistration(2, AppearanceSearchFieldBackground1);


                        if (AppearanceSearchFieldBackground1 != null) {
                            // read appearance.searchFieldBackground.get()
                            AppearanceSearchFieldBackground = AppearanceSearchFieldBackground1.get();
                        }
                }
                // 0x112 selects the text-field background, observed through slot 4.
                if ((dirtyFlags & 0x112L) != 0) {


                        ObservableField<Drawable> AppearanceTextFieldBackground1 = null;
                        if (appearance != null) {
                            // read appearance.textFieldBackground
                            AppearanceTextFieldBackground1 = appearance.textFieldBackground;
                        }


                        updateRegistration(4, AppearanceTextFieldBackground1);


                        if (AppearanceTextFieldBackground1 != null) {
                            // read appearance.textFieldBackground.get()
                            AppearanceTextFieldBackground = AppearanceTextFieldBackground1.get();
                        }
                }
        }
        // 0x1e8 covers a full rebind, a new login or any of its three tracked fields.
        if ((dirtyFlags & 0x1e8L) != 0) {


                // 0x128 covers the activated bit, a new login or a full rebind. A password-only
                // change (0x80) leaves visibility alone.
                if ((dirtyFlags & 0x128L) != 0) {


                        boolean loginActivated = false;
                        if (login != null) {
                            // read login.activated
                            loginActivated = login.isActivated();
                        }
                        if((dirtyFlags & 0x128L) != 0) {
                            if(loginActivated) {
                                	dirtyFlags |= 0x400L;
                            }
                            else {
                                	dirtyFlags |= 0x200L;
                            }
                        }


                            // read login.activated ? View.GONE : View.VISIBLE
                            usernameLayoutVISIBLELoginActivatedJavaLangObjectNull = loginActivated ? View.GONE : View.VISIBLE;
                }
                // The username is reread on a full rebind, a new login or a BR.activationEmail
                // change (0x40).
                if ((dirtyFlags & 0x148L) != 0) {


                        if (login != null) {
                            // read login.username
                            usernameTextObject = login.getUsername();
                        }
                }
                // The password is reread on a full rebind, a new login or a BR.password change
                // (0x80).
                if ((dirtyFlags & 0x188L) != 0) {


                        if (login != null) {
                            // read login.password
                            passwordTextObject = login.getPassword();
                        }
                }
        }
        // usernameInput takes the text-field background. With no appearance, the drawable passed
        // is null.
        if ((dirtyFlags & 0x112L) != 0) {








                ViewBindingAdapter.setBackground(this.usernameInput, AppearanceTextFieldBackground);
        }
        if ((dirtyFlags & 0x148L) != 0) {








                TextViewBindingAdapter.setText(this.usernameInput, usernameTextObject);
        }
        // Both fields share the primary colour, which is 0 when no appearance or colour holder is
        // bound.
        if ((dirtyFlags & 0x103L) != 0) {








                this.usernameInput.setTextColor(AppearancePrimaryColor);
                this.passwordInput.setTextColor(AppearancePrimaryColor);
        }
        // The watchers are attached only on a full rebind. Each one forwards edits to its
        // InverseBindingListener, which writes into login.
        if ((dirtyFlags & 0x100L) != 0) {








                TextViewBindingAdapter.setTextWatcher(this.usernameInput, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, usernameChangedListener);
                TextViewBindingAdapter.setTextWatcher(this.passwordInput, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, passwordChangedListener);
        }
        if ((dirtyFlags & 0x106L) != 0) {








                // passwordInput takes the search-field background, not the text-field one used for
                // usernameInput.
                ViewBindingAdapter.setBackground(this.passwordInput, AppearanceSearchFieldBackground);
        }
        if ((dirtyFlags & 0x188L) != 0) {








                TextViewBindingAdapter.setText(this.passwordInput, passwordTextObject);
        }
        // For example, isActivated() returning true gives View.GONE for both layouts, while false
        // or no login gives View.VISIBLE.
        if ((dirtyFlags & 0x128L) != 0) {








                this.usernameLayout.setVisibility(usernameLayoutVISIBLELoginActivatedJavaLangObjectNull);
                this.passwordLayout.setVisibility(usernameLayoutVISIBLELoginActivatedJavaLangObjectNull);
        }
    }
}
