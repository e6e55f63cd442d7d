/*
 * Binds the info screen. The page model's HTML goes into a web view that is hidden when there is
 * no text. A progress bar shows while the page model is busy and is tinted with the theme's
 * primary color. The included placeholder gets the theme model and the page state. Setters and
 * observable callbacks OR bits into mDirtyFlags and request a rebind; executeBindings then takes
 * those bits, updates only the views whose masks match, and runs the placeholder's own bindings.
 * The color field and the page state are re-registered whenever executeBindings reads them, so
 * they follow whichever models are currently set.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.adapters.Converters;

import android.databinding.DataBindingComponent;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.support.v4.widget.NestedScrollView;
import android.util.SparseIntArray;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.binding.WebViewBindings;
import de.lorbevex.ekz.onleihe.viewmodel.InfoPageViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.placeholder.Placeholder;

/**
 * Dirty bits: 0x1 color value, 0x2 theme model, 0x4 page model, 0x8 page field BR.placeholder or
 * its state, 0x10 placeholder, 0x20 page field BR.loading, 0x40 page field BR.html, 0x80 full
 * rebind. Each view update runs only when its mask hits a set bit.
 */
public class InfoScrollBinding extends InfoBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    /**
     * Starts as -1, with all bits set, until the constructor's invalidateAll narrows it to 0x80.
     * It is read and written under the lock on this object.
     */
    private long mDirtyFlags = -1L;
    
    private final FrameLayout container;
    private final NestedScrollView scrollView;
    private final ProgressBar progressBar;
    
    static {
        // Five binding slots with one include: the view in slot 1, the scroll view, contains a
        // layout_placeholder whose binding lands in slot 4. No views are looked up by id, so
        // sViewsWithIds stays null.
        sIncludes = new ViewDataBinding.IncludedLayouts(5);
        sIncludes.setIncludes(
            1,
            new String[] {"layout_placeholder"},
            new int[] {4},
            new int[] {R.layout.layout_placeholder});
        sViewsWithIds = null;
    }

    public InfoScrollBinding(DataBindingComponent bindingComponent, View root) {
        // mapBindings fills a five-slot array from the tagged views and the include: slot 0
        // container, 1 scroll view, 2 progress bar, 3 web view, 4 placeholder binding.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, 
            sIncludes, sViewsWithIds));
    }
    
    private InfoScrollBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 5
            , (WebView) bindings[3]
            , (DualButtonBinding) bindings[4]
            );
        // Clears the tags that mapBindings used to locate these views, now that each view is held
        // in a field.
        this.webView.setTag(null);
        this.container = (FrameLayout) bindings[0];
        this.container.setTag(null);
        this.scrollView = (NestedScrollView) bindings[1];
        this.scrollView.setTag(null);
        this.progressBar = (ProgressBar) bindings[2];
        this.progressBar.setTag(null);

        setRootTag(root);
        // Marks a full rebind so the first pass writes every view.
        invalidateAll();
    }
    
    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Plain assignment, not OR: 0x80 is part of every update mask in executeBindings,
                // so any other pending bits would add nothing.
                mDirtyFlags = 0x80L;
        }
        // The included placeholder is invalidated too, so a full rebind also reaches its views.
        placeholder.invalidateAll();
        requestRebind();
    }
    
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // A pending rebind in the included placeholder also counts, since executeBindings runs it.
        if (placeholder.hasPendingBindings()) {
            return true;
        }
        return false;
    }
    
    /**
     * Id BR.themeVM takes the theme model and id BR.viewModel the page model. Any other id returns
     * false. A value of the wrong type throws ClassCastException.
     */
    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
            if (BR.themeVM == variableId) {
                setStateViewModel((ThemeViewModel) variable);
            }
        
            else if (BR.viewModel == variableId) {
                setPageModel((InfoPageViewModel) variable);
            }
        
        else {
            variableSet = false;
        }
            return variableSet;
    }
    
    @Override
    public void setStateViewModel(ThemeViewModel stateViewModel) {
        // Registers the theme model as local field 1 so that its property changes arrive in
        // onFieldChange; passing a different model moves the listener to the new one.
        updateRegistration(1, stateViewModel);
        this.stateViewModel = stateViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }
    public void setPageModel(InfoPageViewModel pageModel) {
        updateRegistration(2, pageModel);
        this.pageModel = pageModel;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }
    
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The local field id says which observable changed: 0 the color field, 1 the theme model,
        // 2 the page model, 3 the page state, 4 the placeholder binding. Any other id returns
        // false; true means a rebind is needed.
        switch (localFieldId) {
            case 0 :
                return onChangeStateFlag((ObservableInt) object, fieldId);
            case 1 :
                return onChangeStateViewModel((ThemeViewModel) object, fieldId);
            case 2 :
                return onChangePageModel((InfoPageViewModel) object, fieldId);
            case 3 :
                return onChangeViewState((Placeholder) object, fieldId);
            case 4 :
                return onChangePlaceholder((DualButtonBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeStateFlag(ObservableInt primaryColor, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeStateViewModel(ThemeViewModel stateViewModel, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangePageModel(InfoPageViewModel pageModel, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == BR.placeholder) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        else if (fieldId == BR.loading) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        else if (fieldId == BR.html) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewState(Placeholder viewState, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangePlaceholder(DualButtonBinding placeholder, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    
    /**
     * Flags are read and cleared in one locked step, so a change made during this pass lands in
     * the fresh mDirtyFlags and triggers another pass. Example: only field BR.loading changes, so
     * the value is 0x20. 0x20 & 0xa4 re-reads isBusy, while 0x20 & 0xc4 is 0, so the web view is
     * not reloaded.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        ThemeViewModel stateViewModel = this.stateViewModel;
        InfoPageViewModel pageModel = this.pageModel;
        int webViewVisibility = 0;
        int primaryColor;
        // Mask 0x83 re-reads the color when its value, the theme model or everything changed.
        // Example: a new theme model sets 0x2, and 0x2 & 0x83 is 0x2, so the color is fetched
        // again and the bar is re-tinted below.
        if ((dirtyFlags & 0x83L) != 0) {
            ObservableInt primaryColorField;
            if (stateViewModel != null) {
                primaryColorField = stateViewModel.primaryColor;
            } else {
                primaryColorField = null;
            }
            // Re-registering slot 0 moves the color listener to the field of the current theme
            // model. With no theme model the listener is dropped and the color falls back to 0.
            updateRegistration(0, primaryColorField);
            if (primaryColorField != null) {
                primaryColor = primaryColorField.get();
            } else {
                primaryColor = 0;
            }
        } else {
            primaryColor = 0;
        }
        int progressBarVisibility;
        Placeholder viewState;
        String infoText;
        // 0xec covers the page model bits 0x4, 0x8, 0x20 and 0x40 plus full rebind. A theme-only
        // change such as 0x2 gives 0x2 & 0xec = 0 and skips this whole block.
        if ((dirtyFlags & 0xecL) != 0) {
            long busyFlags = dirtyFlags & 0xa4L;
            int gone = 8;
            if (busyFlags != 0) {
                boolean busy;
                if (pageModel != null) {
                    busy = pageModel.isBusy();
                } else {
                    busy = false;
                }
                if (busyFlags != 0) {
                    dirtyFlags |= busy ? 0x800L : 0x400L;
                }
                // 0 is View.VISIBLE and 8 is View.GONE, so the bar shows only while busy. A null
                // page model counts as not busy.
                progressBarVisibility = busy ? 0 : 8;
            } else {
                progressBarVisibility = 0;
            }
            long infoTextFlags = dirtyFlags & 0xc4L;
            if (infoTextFlags != 0) {
                if (pageModel != null) {
                    infoText = pageModel.getInfoText();
                } else {
                    infoText = null;
                }
                boolean hasInfoText = infoText != null;
                if (infoTextFlags != 0) {
                    dirtyFlags |= hasInfoText ? 0x200L : 0x100L;
                }
                // The web view is shown when getInfoText returns text and set gone for null, which
                // also covers the case of no page model.
                webViewVisibility = hasInfoText ? 0 : gone;
            } else {
                infoText = null;
            }
            if ((dirtyFlags & 0x8cL) != 0) {
                if (pageModel != null) {
                    viewState = pageModel.getState();
                } else {
                    viewState = null;
                }
                // Registering the fetched state as local field 3 makes its changes set 0x8. A null
                // state drops the earlier listener.
                updateRegistration(3, viewState);
            } else {
                viewState = null;
            }
        } else {
            viewState = null;
            infoText = null;
            progressBarVisibility = 0;
        }
        // Each write below uses the same mask that guarded the computation of its value. So the
        // fallback 0 and null values assigned when a block is skipped never reach a view.
        if ((dirtyFlags & 0xc4L) != 0) {
            this.webView.setVisibility(webViewVisibility);
            WebViewBindings.loadHtmlWithBaseUrl(this.webView, infoText, null, null, "file:///android_asset/", null);
        }
        if ((dirtyFlags & 0x82L) != 0) {
            this.placeholder.setViewModel(stateViewModel);
        }
        if ((dirtyFlags & 0x8cL) != 0) {
            this.placeholder.setItemModel(viewState);
        }
        if ((dirtyFlags & 0x83L) != 0) {
            if(getBuildSdkInt() >= 21) {
                // tinting an indeterminate progress bar needs API 21
                this.progressBar.setIndeterminateTintList(Converters.convertColorToColorStateList(primaryColor));
            }
        }
        if ((dirtyFlags & 0xa4L) != 0) {
            this.progressBar.setVisibility(progressBarVisibility);
        }
        // Runs the placeholder's pending bindings now, after its theme and item models were set
        // above, so it updates in this same pass.
        executeBindingsOn(placeholder);
    }
}
