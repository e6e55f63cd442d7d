/*
 * Abstract base for a binding over a layout with two web views and three included placeholder
 * bindings, all exposed as public final fields. It keeps the theme model, the news model and a
 * WebViewClient for a subclass, which must implement the setters for the news model and the
 * client.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.lorbevex.ekz.onleihe.viewmodel.NewsViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

public abstract class WebPagesBinding extends ViewDataBinding {
    public final DualButtonBinding firstPlaceholder;
    public final DualButtonBinding secondPlaceholder;
    public final DualButtonBinding thirdPlaceholder;
    public final WebView firstWebView;
    public final WebView secondWebView;
    protected ThemeViewModel stateViewModel;
    protected NewsViewModel webViewModel;
    protected WebViewClient webViewClient;
    
    protected WebPagesBinding(Object bindingComponent, View root, int localFieldCount
        , DualButtonBinding firstPlaceholder
        , DualButtonBinding secondPlaceholder
        , DualButtonBinding thirdPlaceholder
        , WebView firstWebView
        , WebView secondWebView
    ) {
        super(bindingComponent, root, localFieldCount);
        this.firstPlaceholder = firstPlaceholder;
        // Each placeholder is registered as a contained binding, so its rebind requests go through
        // this binding.
        setContainedBinding(this.firstPlaceholder);
        this.secondPlaceholder = secondPlaceholder;
        setContainedBinding(this.secondPlaceholder);
        this.thirdPlaceholder = thirdPlaceholder;
        setContainedBinding(this.thirdPlaceholder);
        this.firstWebView = firstWebView;
        this.secondWebView = secondWebView;
    }

    public abstract void setWebViewModel(NewsViewModel webViewModel);
    public abstract void setWebViewClient(WebViewClient webViewClient);
}
