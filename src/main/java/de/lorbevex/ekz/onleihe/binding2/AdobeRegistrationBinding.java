/*
 * Binds a registration dialog layout made of a scroll view, a container, an included field layout
 * and a submit button, all driven by a ThemeViewModel and a LoginItem. Setters and observable
 * callbacks only set bits in mDirtyFlags under the instance lock and request a rebind.
 * executeBindings later takes a snapshot of the bits, clears them, reads the variables once and
 * updates only the views whose bits are set. The included field binding receives the same two
 * objects and is rebound at the end of each pass. The submit button's listener is a reused
 * ClickHandler that forwards clicks to the LoginItem.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.content.res.ColorStateList;
import android.databinding.ObservableField;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import de.datagroup.android.view.CustomFontButton;
import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.binding.TextViewBindings;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.accounts.AccountOverviewViewModel.LoginItem;

public class AdobeRegistrationBinding extends AdobeIdDialogBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;

    static {
        // Four views are bound, and the view at index 1 includes layout_adobe_registration_fields,
        // whose binding lands at index 3 of the mapped array.
        sIncludes = new ViewDataBinding.IncludedLayouts(4);
        sIncludes.setIncludes(1, new String[]{"layout_adobe_registration_fields"}, new int[]{3}, new int[]{R.layout.layout_adobe_registration_fields});
        sViewsWithIds = null;
    }

    private final ScrollView scrollView;
    private final LinearLayout container;
    private final LoginBindingBase registrationFields;
    private final CustomFontButton submitButton;
    /**
     * Dirty bits are 0x1 for the theme view model, 0x2 for the LoginItem, 0x4 for the button
     * colour observable and 0x8 for full invalidation. The value is all ones until the
     * constructor's invalidateAll narrows it to 0x8.
     */
    private long mDirtyFlags = -1L;
    private ClickHandler clickHandler;

    public AdobeRegistrationBinding(android.databinding.DataBindingComponent bindingComponent, View view) {
        this(bindingComponent, view, mapBindings(bindingComponent, view, 4, sIncludes, sViewsWithIds));
    }

    private AdobeRegistrationBinding(android.databinding.DataBindingComponent bindingComponent, View view, Object[] objects) {
        // Three observable slots: 0 the theme view model, 1 the LoginItem, 2 the view model's
        // primaryColorStates field.
        super(bindingComponent, view, 3);
        this.scrollView = (ScrollView) objects[0];
        this.scrollView.setTag(null);
        this.container = (LinearLayout) objects[1];
        this.container.setTag(null);
        this.registrationFields = (LoginBindingBase) objects[3];
        setContainedBinding(this.registrationFields);
        this.submitButton = (CustomFontButton) objects[2];
        this.submitButton.setTag(null);
        setRootTag(view);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 8;
        }
        // The included binding is invalidated as well, so a full rebind also refreshes every field
        // it shows.
        registrationFields.invalidateAll();
        super.requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // With no dirty bits of its own, this binding can still have pending work in the included
        // binding.
        return registrationFields.hasPendingBindings();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // The themeVM variable goes to setViewModel and the variable named viewModel goes to
        // setRegistrationHandler; any other id returns false so the caller knows it was not
        // handled.
        if (BR.themeVM == variableId) {
            setViewModel((ThemeViewModel) variable);
        } else if (BR.viewModel == variableId) {
            setRegistrationHandler((LoginItem) variable);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void setViewModel(ThemeViewModel viewModel) {
        // Re-pointing slot 0 stops change events from a previously set view model.
        updateRegistration(0, viewModel);
        this.viewModel = viewModel;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }

    @Override
    public void setRegistrationHandler(LoginItem registrationHandler) {
        updateRegistration(1, registrationHandler);
        this.registrationHandler = registrationHandler;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int index, Object observable, int fieldId) {
        switch (index) {
            case 0:
                return onChangeViewModel((ThemeViewModel) observable, fieldId);
            case 1:
                return onChangeRegistrationHandler((LoginItem) observable, fieldId);
            case 2:
                return onChangeButtonTextColor((ObservableField) observable, fieldId);
        }
        return false;
    }

    private boolean onChangeViewModel(ThemeViewModel viewModel, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeRegistrationHandler(LoginItem registrationHandler, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeButtonTextColor(ObservableField<ColorStateList> observable, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        ThemeViewModel viewModel = this.viewModel;
        LoginItem loginItem = this.registrationHandler;
        ClickHandler clickHandler = null;
        ColorStateList colorStateList = null;

        // 0xd covers the theme view model, the colour observable and full invalidation. Slot 2 is
        // re-registered to whatever primaryColorStates the current view model holds, so after a
        // swapped or null view model the old field's changes stop arriving.
        if ((dirtyFlags & 0xd) != 0) {
            ObservableField<ColorStateList> buttonTextColorObservable = null;
            if (viewModel != null) {
                buttonTextColorObservable = viewModel.primaryColorStates;
            }
            updateRegistration(2, buttonTextColorObservable);
            if (buttonTextColorObservable != null) {
                colorStateList = buttonTextColorObservable.get();
            }
        }

        // 0xa covers the LoginItem and full invalidation, and one ClickHandler is kept across
        // passes and retargeted. With a null LoginItem clickHandler stays null, so the listener
        // set below is cleared. Example: flags 0x2 skip the colour block (0x2 & 0xd is 0) and the
        // appearance step (0x2 & 0x9 is 0), but they run this block and setLogin.
        if ((dirtyFlags & 0xa) != 0 && loginItem != null) {
            if (this.clickHandler == null) {
                clickHandler = new ClickHandler();
                this.clickHandler = clickHandler;
            } else {
                clickHandler = this.clickHandler;
            }
            clickHandler = clickHandler.withRegistrationHandler(loginItem);
        }

        if ((dirtyFlags & 0x9) != 0) {
            this.registrationFields.setAppearance(viewModel);
        }
        if ((dirtyFlags & 0xa) != 0) {
            this.registrationFields.setLogin(loginItem);
            this.submitButton.setOnClickListener(clickHandler);
        }
        if ((dirtyFlags & 0xd) != 0) {
            this.submitButton.setTextColor(colorStateList);
            TextViewBindings.setLeftDrawableTint(this.submitButton, R.drawable.ic_arrow_right, colorStateList);
        }

        // Runs last so the included binding applies the appearance and login just handed to it.
        executeBindingsOn(registrationFields);
    }

    /**
     * Click listener bound to one LoginItem at a time; a click is passed to that LoginItem's
     * onHelpClick with the clicked view.
     */
    public static class ClickHandler implements View.OnClickListener {
        private LoginItem registrationHandler;

        public ClickHandler withRegistrationHandler(LoginItem registrationHandler) {
            this.registrationHandler = registrationHandler;
            // Returns null for a null handler so the caller installs no listener.
            return registrationHandler == null ? null : this;
        }

        @Override
        public void onClick(View arg0) {
            registrationHandler.onHelpClick(arg0);
        }
    }
}
