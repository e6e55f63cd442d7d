/*
 * Abstract base for the privacy screen binding. It exposes the included placeholder binding, the
 * tracking switch and the web view, and holds the theme and settings models that the concrete
 * binding's setters fill. The static inflate methods load R.layout.fragment_privacy through the
 * data-binding library and cast the returned binding to this type.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.viewmodel.DocumentSettingsViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

public abstract class PrivacyBaseBinding extends ViewDataBinding {

    public final DualButtonBinding placeholder;

    public final SwitchCompat trackingSwitch;

    public final WebView webView;

    protected ThemeViewModel viewModel;

    protected DocumentSettingsViewModel settings;

    protected PrivacyBaseBinding(Object _bindingComponent, View _root, int _localFieldCount,
            DualButtonBinding placeholder, SwitchCompat trackingSwitch, WebView webView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.placeholder = placeholder;
        // Links the included placeholder binding to this one as its containing binding.
        setContainedBinding(this.placeholder);
        this.trackingSwitch = trackingSwitch;
        this.webView = webView;
    }

    public abstract void setViewModel(ThemeViewModel viewModel);

    public abstract void setSettings(DocumentSettingsViewModel settings);

    public static PrivacyBaseBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Uses the library's default binding component; attachToRoot keeps the usual
        // LayoutInflater meaning.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static PrivacyBaseBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        // The cast succeeds only if the library maps fragment_privacy to a subclass of this type.
        return (PrivacyBaseBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_privacy, root, attachToRoot, bindingComponent);
    }

}
