/*
 * Declares the shared form of a login binding: two TextInputEditText views kept as final public
 * references, and two bound variables, a theme model and a LoginItem. The setters for both
 * variables are left to a subclass. The constructor passes the binding component, root and local
 * field count to ViewDataBinding before storing the views.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.support.design.widget.TextInputEditText;
import android.view.View;

import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.accounts.AccountOverviewViewModel.LoginItem;

public abstract class LoginBindingBase extends ViewDataBinding  {

    // variables
    protected ThemeViewModel appearance;

    protected LoginItem login;

    // views
    public final TextInputEditText usernameInput;

    public final TextInputEditText passwordInput;

    public abstract void setAppearance(ThemeViewModel appearance);

    public abstract void setLogin(LoginItem login);

    protected LoginBindingBase(Object bindingComponent, View root,
            int localFieldCount, TextInputEditText usernameInput,
            TextInputEditText passwordInput) {
        super(bindingComponent, root, localFieldCount);
        this.usernameInput = usernameInput;
        this.passwordInput = passwordInput;
    }

}
