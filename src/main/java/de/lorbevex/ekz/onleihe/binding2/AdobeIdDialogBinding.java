/*
 * Abstract binding for the Adobe ID dialog layout that subclasses complete with a theme view model
 * and a LoginItem, each kept in a protected field for the abstract setters. Both inflate overloads
 * go through ViewDataBinding.inflateInternal with R.layout.dialog_adobeid and cast the result to
 * this type.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.accounts.AccountOverviewViewModel.LoginItem;

public abstract class AdobeIdDialogBinding extends ViewDataBinding {

    protected ThemeViewModel viewModel;
    protected LoginItem registrationHandler;

    protected AdobeIdDialogBinding(Object bindingComponent, View view, int localFieldCount) {
        super(bindingComponent, view, localFieldCount);
    }

    @Deprecated
    public static AdobeIdDialogBinding inflate(LayoutInflater inflater, ViewGroup container, boolean attachToRoot, Object bindingComponent) {
        return (AdobeIdDialogBinding) ViewDataBinding.inflateInternal(inflater, R.layout.dialog_adobeid, container, attachToRoot, bindingComponent);
    }

    public static AdobeIdDialogBinding inflate(LayoutInflater inflater, ViewGroup container, boolean attachToRoot) {
        // Fills in the app-wide default component from DataBindingUtil, which is null if none has
        // been set.
        return inflate(inflater, container, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }

    public abstract void setViewModel(ThemeViewModel viewModel);

    public abstract void setRegistrationHandler(LoginItem registrationHandler);

}
