/*
 * Binds the privacy screen to a ThemeViewModel for colours and a DocumentSettingsViewModel for the
 * tracking switch, busy spinner, HTML info text and placeholder state. Setters and observer
 * callbacks only OR bits into dirtyFlags and request a rebind. executeBindings then snapshots the
 * bits, reads just the model values whose masks match and writes just the affected views.
 * onFieldChange routes observation slots 0 to 4: viewModel, the placeholder binding,
 * viewModel.primaryColor, settings and settings.state; slots 2 and 4 are re-pointed during
 * binding.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.adapters.Converters;

import android.databinding.DataBindingComponent;
import android.databinding.InverseBindingListener;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.CompoundButtonBindingAdapter;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.SwitchCompat;
import android.util.SparseIntArray;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.binding.SwitchBindings;
import de.lorbevex.ekz.onleihe.binding.WebViewBindings;
import de.lorbevex.ekz.onleihe.viewmodel.DocumentSettingsViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.placeholder.Placeholder;

public class PrivacyBinding extends PrivacyBaseBinding {

    /**
     * Sized for six binding slots; the static block places the layout_placeholder include inside
     * slot 1 and fills slot 5 from it.
     */
    private static final ViewDataBinding.IncludedLayouts includes = new ViewDataBinding.IncludedLayouts(6);

    /**
     * No view is looked up by id; every slot comes from layout tags or the include.
     */
    private static final SparseIntArray viewIds = (SparseIntArray) null;

    // views
    private final NestedScrollView scroll;

    private final FrameLayout frame;

    private final ProgressBar progress;

    // writes the switch state back into the settings
    private InverseBindingListener trackingListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Runs after the user toggles the switch; with no settings object bound, the new state
            // is not stored.
            boolean trackingSwitchIsChecked = trackingSwitch.isChecked();
            DocumentSettingsViewModel viewModelSettings = settings;
            // if settings != null
            boolean viewModelSettingsJavaLangObjectNull = (viewModelSettings) != (null);

            if (viewModelSettingsJavaLangObjectNull) {


                viewModelSettings.setEnabled((trackingSwitchIsChecked));
            }
        }
    };
    /**
     * Begins all-ones until invalidateAll sets 0x200, the full-rebind bit matched by every mask.
     * Bits 0x1 to 0x100 mark the sources set in the setters and onChange methods; bits from 0x400
     * up appear only on the local copy in executeBindings.
     */
    private long dirtyFlags = -1L;

    static {
        // The include sits in the view at slot 1 (the scroll view); its root becomes slot 5, the
        // DualButtonBinding handed to the base class as placeholder.
        includes.setIncludes(1,
                new String[] {"layout_placeholder"},
                new int[] {5},
                new int[] {R.layout.layout_placeholder});
    }

    private PrivacyBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 5 is the count of observation slots, 0 to 4, matched by the switch in onFieldChange.
        super(bindingComponent, root, 5,
                (DualButtonBinding) bindings[5],
                (SwitchCompat) bindings[3],
                (WebView) bindings[4]
        );
        // Slots 0 to 2 are the frame, scroll and progress views kept only here; slots 3 to 5 went
        // to the base constructor.
        this.frame = (FrameLayout) bindings[0];
        this.frame.setTag(null);
        this.scroll = (NestedScrollView) bindings[1];
        this.scroll.setTag(null);
        this.progress = (ProgressBar) bindings[2];
        this.progress.setTag(null);
        this.trackingSwitch.setTag(null);
        this.webView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public PrivacyBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, includes, viewIds));
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 0x200L;
        }
        // Forwarding makes the included binding rebind all of its views too.
        placeholder.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        // A pending included binding counts as pending here, because executeBindings runs it at
        // the end.
        if (placeholder.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        // BR.themeVM is viewModel and BR.viewModel is settings. Any other id returns false.
        if (BR.themeVM == variableId) {
            setViewModel((ThemeViewModel)variable);
        }
        else if (BR.viewModel == variableId) {
            setSettings((DocumentSettingsViewModel)variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setViewModel(ThemeViewModel viewModel) {
        // Moves slot 0's observer from the old viewModel to the new one, so its notifications
        // reach onChangeViewModel.
        updateRegistration(0, viewModel);
        this.viewModel = viewModel;
        synchronized(this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }

    @Override
    public void setSettings(DocumentSettingsViewModel settings) {
        // Slot 3 observes settings; onChangeSettings turns its property ids into bits.
        updateRegistration(3, settings);
        this.settings = settings;
        synchronized(this) {
            dirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Each case casts to the type observed on that slot; any other slot returns false and the
        // change is ignored.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModel((ThemeViewModel) object, fieldId);
            case 1 :
                return onChangePlaceholder((DualButtonBinding) object, fieldId);
            case 2 :
                return onChangeTint((ObservableInt) object, fieldId);
            case 3 :
                return onChangeSettings((DocumentSettingsViewModel) object, fieldId);
            case 4 :
                return onChangeContent((Placeholder) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModel(ThemeViewModel ViewModel, int fieldId) {
        // Only whole-object changes count; the primary colour is observed on slot 2, so its
        // updates arrive through onChangeTint.
        if (fieldId == BR._all) {
            synchronized(this) {
                    dirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangePlaceholder(DualButtonBinding Placeholder, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    dirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeTint(ObservableInt Tint, int fieldId) {
        // ObservableInt reports changes as BR._all, so 0x4 is set on every primaryColor change and
        // matches the colour masks 0x205 and 0x24D.
        if (fieldId == BR._all) {
            synchronized(this) {
                    dirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    /**
     * Each property id sets its own bit. For example, enabled (BR.optOut) sets 0x40, which
     * executeBindings catches with the mask 0x248.
     */
    private boolean onChangeSettings(DocumentSettingsViewModel Settings, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    dirtyFlags |= 0x8L;
            }
            return true;
        }
        else if (fieldId == BR.placeholder) {
            synchronized(this) {
                    dirtyFlags |= 0x10L;
            }
            return true;
        }
        else if (fieldId == BR.loading) {
            synchronized(this) {
                    dirtyFlags |= 0x20L;
            }
            return true;
        }
        else if (fieldId == BR.optOut) {
            synchronized(this) {
                    dirtyFlags |= 0x40L;
            }
            return true;
        }
        else if (fieldId == BR.optOutVisible) {
            synchronized(this) {
                    dirtyFlags |= 0x80L;
            }
            return true;
        }
        else if (fieldId == BR.html) {
            synchronized(this) {
                    dirtyFlags |= 0x100L;
            }
            return true;
        }
        return false;
    }
    /**
     * The state object is observed on slot 4. It sets the same 0x10 bit as settings property
     * BR.placeholder, so either one re-reads settings.state.
     */
    private boolean onChangeContent(Placeholder Content, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    dirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // Taking and clearing the bits under the lock lets a change that arrives mid-pass set
            // new bits for the next pass.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        ThemeViewModel viewModel = this.viewModel;
        DocumentSettingsViewModel settings = this.settings;
        ObservableInt viewModelPrimaryColor = null;
        int viewModelPrimaryColorGet = 0;
        int settingsBusyVisibility = 0;
        java.lang.String settingsEnabledText = null;
        boolean settingsEnabled = false;
        Placeholder settingsState = null;
        java.lang.String settingsInfoText = null;
        int settingsEditableVisibility = 0;
        int settingsInfoTextVisibility = 0;

        // 0x205 covers full rebind, tint and viewModel. Any of them re-reads the colour, which is
        // 0 when viewModel or its primaryColor is null.
        if ((dirtyFlags & 0x205L) != 0) {
                // read viewModel != null ? viewModel.primaryColor : null
                viewModelPrimaryColor = (viewModel) != (null) ? viewModel.primaryColor : null;
            // Keeps slot 2 on the current primaryColor, so swapping viewModel does not leave the
            // observer on the old colour object.
            updateRegistration(2, viewModelPrimaryColor);

                // read viewModel.primaryColor != null ? viewModel.primaryColor.get() : 0
                viewModelPrimaryColorGet = (viewModelPrimaryColor != null) ? viewModelPrimaryColor.get() : 0;
        }
        // 0x3FD holds every source bit except 0x2, so a change in the placeholder binding alone
        // skips all settings reads.
        if ((dirtyFlags & 0x3FDL) != 0) {

            if ((dirtyFlags & 0x228L) != 0) {
                // read settings.busy
                boolean settingsBusy = (settings != null) ? settings.isBusy() : false;
        	    if (settingsBusy) {
                        dirtyFlags |= 0x80000L;
        	    }
        	    else {
                        dirtyFlags |= 0x40000L;
        	    }
                // read settings.busy ? View.VISIBLE : View.GONE
                settingsBusyVisibility = settingsBusy ? View.VISIBLE : View.GONE;
            }

            if ((dirtyFlags & 0x24DL) != 0) {
                // read settings.enabled
                settingsEnabled = (settings != null) ? settings.isEnabled() : false;
        	    if (settingsEnabled) {
                        dirtyFlags |= 0x8000L;
        	    }
        	    else {
                        dirtyFlags |= 0x4000L;
        	    }
                if ((dirtyFlags & 0x248L) != 0) {
        	        if (settingsEnabled) {
                            dirtyFlags |= 0x20000L;
        	        }
        	        else {
                            dirtyFlags |= 0x10000L;
        	        }
                }
                if ((dirtyFlags & 0x248L) != 0) {
                    // read settings.enabled ? tracking_on : tracking_off
                    settingsEnabledText = settingsEnabled ? trackingSwitch.getResources().getString(R.string.tracking_on) : trackingSwitch.getResources().getString(R.string.tracking_off);
                }
            }

            if ((dirtyFlags & 0x308L) != 0) {
                // read settings.infoText
                settingsInfoText = (settings != null) ? settings.getInfoText() : null;
                // Null info text hides the web view; any non-null text, even an empty one, shows
                // it.
                boolean settingsInfoTextJavaLangObjectNull = settingsInfoText != null;
        	    if (settingsInfoTextJavaLangObjectNull) {
                        dirtyFlags |= 0x800L;
        	    }
        	    else {
                        dirtyFlags |= 0x400L;
        	    }
                // read settings.infoText != null ? View.VISIBLE : View.GONE
                settingsInfoTextVisibility = settingsInfoTextJavaLangObjectNull ? View.VISIBLE : View.GONE;
            }

            if ((dirtyFlags & 0x288L) != 0) {
                // read settings.editable
                boolean settingsEditable = (settings != null) ? settings.isEditable() : false;
        	    if (settingsEditable) {
                        dirtyFlags |= 0x2000L;
        	    }
        	    else {
                        dirtyFlags |= 0x1000L;
        	    }
                // read settings.editable ? View.VISIBLE : View.GONE
                settingsEditableVisibility = settingsEditable ? View.VISIBLE : View.GONE;
            }

            if ((dirtyFlags & 0x218L) != 0) {
                // read settings.state
                settingsState = (settings != null) ? settings.getState() : null;
                updateRegistration(4, settingsState);
            }
        }
        // 0x8000 is set above only when enabled was read true. If the 0x205 block did not run, for
        // example in a pass with only 0x40, viewModelPrimaryColorGet would still be 0, so the
        // colour is fetched here before it becomes the text colour.
        if ((dirtyFlags & 0x8000L) != 0) {
            // the text colour of an enabled switch follows viewModel.primaryColor
            if (viewModel != null) {
                viewModelPrimaryColor = viewModel.primaryColor;
            }
            updateRegistration(2, viewModelPrimaryColor);
            if (viewModelPrimaryColor != null) {
                viewModelPrimaryColorGet = viewModelPrimaryColor.get();
            }
        }
        long settingsEnabledFlags = dirtyFlags & 0x24DL;
        // read settings.enabled ? viewModel.primaryColor : textColor_middleGrey
        int settingsEnabledTextColor = settingsEnabledFlags != 0 ? (settingsEnabled ? viewModelPrimaryColorGet : getColorFromResource(trackingSwitch, R.color.textColor_middleGrey)) : 0;
        // The placeholder gets the theme only on a viewModel change or a full rebind.
        if ((dirtyFlags & 0x201L) != 0) {
            this.placeholder.setViewModel(viewModel);
        }
        if ((dirtyFlags & 0x218L) != 0) {
            this.placeholder.setItemModel(settingsState);
        }
        if ((dirtyFlags & 0x205L) != 0) {
            // setIndeterminateTintList exists from API 21, so older devices keep the default
            // spinner tint while the thumb is still tinted.
            if (getBuildSdkInt() >= 21) {
                this.progress.setIndeterminateTintList(Converters.convertColorToColorStateList(viewModelPrimaryColorGet));
            }
            SwitchBindings.setThumbTint(this.trackingSwitch, viewModelPrimaryColorGet);
        }
        if ((dirtyFlags & 0x228L) != 0) {
            this.progress.setVisibility(settingsBusyVisibility);
        }
        if ((dirtyFlags & 0x248L) != 0) {
            CompoundButtonBindingAdapter.setChecked(this.trackingSwitch, settingsEnabled);
            TextViewBindingAdapter.setText(this.trackingSwitch, settingsEnabledText);
        }
        if (settingsEnabledFlags != 0) {
            this.trackingSwitch.setTextColor(settingsEnabledTextColor);
        }
        if ((dirtyFlags & 0x288L) != 0) {
            this.trackingSwitch.setVisibility(settingsEditableVisibility);
        }
        if ((dirtyFlags & 0x200L) != 0) {
            // The inverse listener is attached only on a full rebind, as at construction; later
            // passes leave it in place.
            CompoundButtonBindingAdapter.setListeners(this.trackingSwitch, (CompoundButton.OnCheckedChangeListener)null, trackingListener);
        }
        if ((dirtyFlags & 0x308L) != 0) {
            this.webView.setVisibility(settingsInfoTextVisibility);
            // The text is handed over with the bundled-assets base URL; the other three arguments
            // are null.
            WebViewBindings.loadHtmlWithBaseUrl(this.webView, settingsInfoText, (String) null, (String) null, "file:///android_asset/", (String) null);
        }
        // Runs the included binding's pending work in this same pass, after setViewModel and
        // setItemModel above have marked it dirty.
        executeBindingsOn(placeholder);
    }
}
