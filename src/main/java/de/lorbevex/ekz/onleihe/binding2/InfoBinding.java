/*
 * Abstract base for the info fragment's binding. It holds the web view and the included
 * placeholder binding, and keeps the theme and page models for a subclass to bind. Its inflate
 * calls load R.layout.fragment_info through the data binding library and cast the result to this
 * type.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.viewmodel.InfoPageViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

public abstract class InfoBinding extends ViewDataBinding {
    public final WebView webView;
    public final DualButtonBinding placeholder;
    protected ThemeViewModel stateViewModel;
    protected InfoPageViewModel pageModel;
    
    protected InfoBinding(Object bindingComponent, View root, int localFieldCount
        , WebView webView
        , DualButtonBinding placeholder
    ) {
        super(bindingComponent, root, localFieldCount);
        this.webView = webView;
        this.placeholder = placeholder;
        // Registering the placeholder as a contained binding routes its rebind requests through
        // this binding, so both update in the same pass.
        setContainedBinding(this.placeholder);
    }
    public static InfoBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static InfoBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        return (InfoBinding)ViewDataBinding.inflateInternal(inflater, R.layout.fragment_info, root, attachToRoot, bindingComponent);
    }

    public abstract void setStateViewModel(ThemeViewModel stateViewModel);
}
