/*
 * Binds a detail screen to a theme model, a news model and a web view client. The screen is a
 * frame, a nested scroll view with a title, two web views, a description and a divider, a progress
 * bar and three included placeholder bindings. Setters and change callbacks only OR bits into
 * mDirtyFlags under the object's lock and request a rebind. executeBindings later takes and clears
 * those bits and updates only the views whose masks they hit. Slots 1 and 7 are registered by the
 * setters, and slots 3, 4, 5 and 8 during executeBindings for the color and the three placeholder
 * states. The three included bindings are invalidated, checked for pending work and executed
 * together with this one.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.adapters.Converters;

import android.view.View;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.binding.WebViewBindings;
import de.lorbevex.ekz.onleihe.viewmodel.NewsViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.placeholder.Placeholder;

public class ItemDetailBinding extends WebPagesBinding  {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Sized to the twelve entries that mapBindings fills for this layout.
        sIncludes = new android.databinding.ViewDataBinding.IncludedLayouts(12);
        // Entry 0 (the root frame) includes one layout_placeholder stored at entry 11, and entry 2
        // (the content layout) includes two stored at entries 9 and 10. The constructor hands
        // entries 9, 10 and 11 to the superclass as DualButtonBinding.
        sIncludes.setIncludes(
            0, new String[] {"layout_placeholder"},
            new int[] {11},
            new int[] {de.lorbevex.ekz.onleihe.R.layout.layout_placeholder});
        sIncludes.setIncludes(
            2, new String[] {"layout_placeholder", "layout_placeholder"},
            new int[] {9, 10},
            new int[] {de.lorbevex.ekz.onleihe.R.layout.layout_placeholder, de.lorbevex.ekz.onleihe.R.layout.layout_placeholder});
        // With no id table, mapBindings fills the array only from view tags and the include
        // entries above.
        sViewsWithIds = null;
    }
    /**
     * Bits 0x1 to 0x100 mark a replaced or wholly changed object in observed slots 0 to 8, and
     * 0x200 marks the web view client. Bits 0x400, 0x800 and 0x8000 mark the visible property of
     * slots 4, 5 and 8, 0x1000 to 0x4000 single news-model properties, and 0x10000 a full rebind.
     * The field starts at -1 until the constructor's invalidateAll replaces it.
     */
    private long mDirtyFlags = -1L;
    // views
    @android.support.annotation.NonNull
    private final android.widget.FrameLayout container;
    @android.support.annotation.NonNull
    private final android.support.v4.widget.NestedScrollView scrollView;
    @android.support.annotation.NonNull
    private final android.widget.LinearLayout contentLayout;
    @android.support.annotation.NonNull
    private final android.widget.TextView titleView;
    @android.support.annotation.NonNull
    private final android.view.View divider;
    @android.support.annotation.NonNull
    private final android.widget.TextView descriptionView;
    @android.support.annotation.NonNull
    private final android.widget.ProgressBar progressBar;

    /**
     * mapBindings walks the root view once and returns twelve entries, which the private
     * constructor casts to their view types.
     */
    public ItemDetailBinding(@android.support.annotation.NonNull android.databinding.DataBindingComponent bindingComponent, @android.support.annotation.NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }
    private ItemDetailBinding(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 9 is the number of observed slots, matching cases 0 to 8 in onFieldChange.
        super(bindingComponent, root, 9
            , (DualButtonBinding) bindings[9]
            , (DualButtonBinding) bindings[10]
            , (DualButtonBinding) bindings[11]
            , (android.webkit.WebView) bindings[4]
            , (android.webkit.WebView) bindings[7]
            );
        this.container = (android.widget.FrameLayout) bindings[0];
        // Each tag is cleared once mapping has used it, and setRootTag afterwards ties this
        // binding to the root view.
        this.container.setTag(null);
        this.scrollView = (android.support.v4.widget.NestedScrollView) bindings[1];
        this.scrollView.setTag(null);
        this.contentLayout = (android.widget.LinearLayout) bindings[2];
        this.contentLayout.setTag(null);
        this.titleView = (android.widget.TextView) bindings[3];
        this.titleView.setTag(null);
        this.divider = (android.view.View) bindings[5];
        this.divider.setTag(null);
        this.descriptionView = (android.widget.TextView) bindings[6];
        this.descriptionView.setTag(null);
        this.progressBar = (android.widget.ProgressBar) bindings[8];
        this.progressBar.setTag(null);
        this.firstWebView.setTag(null);
        this.secondWebView.setTag(null);
        setRootTag(root);
        // Schedules the first full pass so every view gets its initial state.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This is an assignment rather than an OR. 0x10000 lies in every mask that
                // executeBindings checks against the stored bits, so other pending bits would add
                // nothing.
                mDirtyFlags = 0x10000L;
        }
        // The included bindings get a full pass too, which executeBindingsOn runs at the end of
        // this binding's pass.
        firstPlaceholder.invalidateAll();
        secondPlaceholder.invalidateAll();
        thirdPlaceholder.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Own bits are checked under the lock, and the includes are asked afterwards, outside it.
        // Any include with pending work counts as pending for this binding.
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (firstPlaceholder.hasPendingBindings()) {
            return true;
        }
        if (secondPlaceholder.hasPendingBindings()) {
            return true;
        }
        if (thirdPlaceholder.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @android.support.annotation.Nullable Object variable) {
        // Ids other than BR.webViewClient, BR.themeVM and BR.viewModel are not taken here, and
        // false tells the caller so.
        if (BR.webViewClient == variableId) {
            // A value of the wrong type makes the cast throw ClassCastException, while null passes
            // and clears the variable.
            setWebViewClient((android.webkit.WebViewClient) variable);
        } else if (BR.themeVM == variableId) {
            setDetailViewModel((ThemeViewModel) variable);
        } else {
            if (BR.viewModel != variableId) {
                return false;
            }
            setWebViewModel((NewsViewModel) variable);
        }
        return true;
    }

    @Override
    public void setWebViewClient(@android.support.annotation.Nullable android.webkit.WebViewClient WebViewClient) {
        // The client is not observed, so nothing is registered. Bit 0x200 only reaches the block
        // that hands the client to both web views.
        this.webViewClient = WebViewClient;
        synchronized(this) {
            mDirtyFlags |= 0x200L;
        }
        notifyPropertyChanged(BR.webViewClient);
        super.requestRebind();
    }
    public void setDetailViewModel(@android.support.annotation.Nullable ThemeViewModel DetailViewModel) {
        // Slot 1 now follows the new theme model, so its BR._all changes reach
        // onChangeDetailViewModel and set 0x2 again.
        updateRegistration(1, DetailViewModel);
        this.stateViewModel = DetailViewModel;
        synchronized(this) {
            // 0x2 hits mask 0x1000a (primary color and progress tint) and mask 0x10002 (theme
            // model passed to all three includes).
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }
    @Override
    public void setWebViewModel(@android.support.annotation.Nullable NewsViewModel DetailModel) {
        // Slot 7 watches the news model. The value is stored in webViewModel, which
        // executeBindings reads as the detail model.
        updateRegistration(7, DetailModel);
        this.webViewModel = DetailModel;
        synchronized(this) {
            // 0x80 lies in every news-model mask, so a new model recomputes the busy state, both
            // news strings and all three placeholder states.
            mDirtyFlags |= 0x80L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot number given to updateRegistration. A slot outside 0 to 8
        // returns false and sets no bit.
        switch (localFieldId) {
            case 0 :
                return onChangePlaceholder((DualButtonBinding) object, fieldId);
            case 1 :
                return onChangeDetailViewModel((ThemeViewModel) object, fieldId);
            case 2 :
                return onChangeFirstPlaceholder((DualButtonBinding) object, fieldId);
            case 3 :
                return onChangeColor((android.databinding.ObservableInt) object, fieldId);
            case 4 :
                return onChangeFirstButtonState((Placeholder) object, fieldId);
            case 5 :
                return onChangeSecondButtonState((Placeholder) object, fieldId);
            case 6 :
                return onChangeSecondPlaceholder((DualButtonBinding) object, fieldId);
            case 7 :
                return onChangeDetailModel((NewsViewModel) object, fieldId);
            case 8 :
                return onChangeThirdButtonState((Placeholder) object, fieldId);
        }
        return false;
    }
    /**
     * BR._all means the whole observed object changed, while other ids name single properties.
     */
    private boolean onChangePlaceholder(DualButtonBinding Placeholder, int fieldId) {
        switch (fieldId) {
            case BR._all :
                synchronized(this) {
                    mDirtyFlags |= 0x1L;
                }
                return true;
        }
        return false;
    }
    /**
     * Slot 1 is the theme model. Only a BR._all change counts, and its 0x2 bit has the same effect
     * on the views as calling setDetailViewModel again.
     */
    private boolean onChangeDetailViewModel(ThemeViewModel DetailViewModel, int fieldId) {
        switch (fieldId) {
            case BR._all :
                synchronized(this) {
                    mDirtyFlags |= 0x2L;
                }
                return true;
        }
        return false;
    }
    private boolean onChangeFirstPlaceholder(DualButtonBinding FirstPlaceholder, int fieldId) {
        switch (fieldId) {
            case BR._all :
                synchronized(this) {
                    mDirtyFlags |= 0x4L;
                }
                return true;
        }
        return false;
    }
    /**
     * Slot 3 is the ObservableInt taken from the theme model's primaryColor. A change sets 0x8,
     * which falls in mask 0x1000a, so the color is read again and the progress bar re-tinted.
     */
    private boolean onChangeColor(android.databinding.ObservableInt Color, int fieldId) {
        switch (fieldId) {
            case BR._all :
                synchronized(this) {
                    mDirtyFlags |= 0x8L;
                }
                return true;
        }
        return false;
    }
    /**
     * Slot 4 holds detailModel.localState. Field BR.visible sets 0x400, which lies inside mask
     * 0x10cb0, so the divider is recomputed.
     */
    private boolean onChangeFirstButtonState(Placeholder FirstButtonState, int fieldId) {
        switch (fieldId) {
            case BR._all :
                synchronized(this) {
                    mDirtyFlags |= 0x10L;
                }
                return true;
            case BR.visible :
                synchronized(this) {
                    mDirtyFlags |= 0x400L;
                }
                return true;
        }
        return false;
    }
    /**
     * Slot 5 holds detailModel.globalState. Field BR.visible sets 0x800, which also lies inside
     * 0x10cb0.
     */
    private boolean onChangeSecondButtonState(Placeholder SecondButtonState, int fieldId) {
        switch (fieldId) {
            case BR._all :
                synchronized(this) {
                    mDirtyFlags |= 0x20L;
                }
                return true;
            case BR.visible :
                synchronized(this) {
                    mDirtyFlags |= 0x800L;
                }
                return true;
        }
        return false;
    }
    private boolean onChangeSecondPlaceholder(DualButtonBinding SecondPlaceholder, int fieldId) {
        switch (fieldId) {
            case BR._all :
                synchronized(this) {
                    mDirtyFlags |= 0x40L;
                }
                return true;
        }
        return false;
    }
    /**
     * Some property ids reuse another slot's bit so that the matching getter is read again:
     * BR.localNewsPlaceholder sets 0x10 for localState, BR.globalNewsPlaceholder sets 0x20 for
     * globalState and BR.placeholder sets 0x100 for state.
     */
    private boolean onChangeDetailModel(NewsViewModel DetailModel, int fieldId) {
        switch (fieldId) {
            case BR._all :
                synchronized(this) {
                    mDirtyFlags |= 0x80L;
                }
                return true;
            case BR.placeholder :
                synchronized(this) {
                    mDirtyFlags |= 0x100L;
                }
                return true;
            case BR.globalNewsHtml :
                synchronized(this) {
                    mDirtyFlags |= 0x1000L;
                }
                return true;
            case BR.globalNewsPlaceholder :
                synchronized(this) {
                    mDirtyFlags |= 0x20L;
                }
                return true;
            case BR.localNewsPlaceholder :
                synchronized(this) {
                    mDirtyFlags |= 0x10L;
                }
                return true;
            case BR.localNewsHtml :
                synchronized(this) {
                    mDirtyFlags |= 0x2000L;
                }
                return true;
            case BR.loading :
                synchronized(this) {
                    mDirtyFlags |= 0x4000L;
                }
                return true;
        }
        return false;
    }
    /**
     * Slot 8 holds detailModel.state. BR._all sets 0x100, which also passes the state to
     * thirdPlaceholder again (mask 0x10180). BR.visible sets 0x8000, which only recomputes the
     * scroll view's visibility (mask 0x18180).
     */
    private boolean onChangeThirdButtonState(Placeholder ThirdButtonState, int fieldId) {
        switch (fieldId) {
            case BR._all :
                synchronized(this) {
                    mDirtyFlags |= 0x100L;
                }
                return true;
            case BR.visible :
                synchronized(this) {
                    mDirtyFlags |= 0x8000L;
                }
                return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Flags are copied and cleared under the lock. A change arriving during this pass then
        // sets fresh bits for another pass instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // The three fields are read once into locals, so the whole pass works with one set of
        // models even if a setter runs meanwhile.
        android.webkit.WebViewClient webViewClient = this.webViewClient;
        ThemeViewModel detailViewModel = stateViewModel;
        NewsViewModel detailModel = webViewModel;
        android.databinding.ObservableInt DetailViewModelPrimaryColor = null;
        int detailViewModelPrimaryColor = 0;
        int detailModelBusyVisibility = 0;
        java.lang.String detailModelGlobalNews = null;
        int detailModelGlobalNewsVisibility = 0;
        java.lang.String detailModelLocalNews = null;
        int detailModelLocalNewsVisibility = 0;
        Placeholder detailModelLocalState = null;
        Placeholder detailModelGlobalState = null;
        boolean detailModelGlobalStateVisible = false;
        Placeholder detailModelState = null;
        int detailModelStateVisibility = 0;
        boolean detailModelLocalStateVisible = false;
        int dividerVisibility = 0;

        // Mask 0x1000a means a full rebind, a new theme model (0x2) or a color change (0x8). With
        // a null model or a null color observable the color stays 0.
        if ((dirtyFlags & 0x1000aL) != 0) {
            if (detailViewModel != null) {
                // read detailViewModel.primaryColor
                DetailViewModelPrimaryColor = detailViewModel.primaryColor;
            }
            // This runs on every pass through the block, so slot 3 tracks whichever ObservableInt
            // the current theme model holds.
            updateRegistration(3, DetailViewModelPrimaryColor);
            if (DetailViewModelPrimaryColor != null) {
                // read detailViewModel.primaryColor.get()
                detailViewModelPrimaryColor = DetailViewModelPrimaryColor.get();
            }
        }
        // The outer mask is the union of the six inner masks below, so no news-model getter runs
        // unless one of their bits is set.
        if ((dirtyFlags & 0x1fdb0L) != 0) {
            // 0x14080 combines the full rebind, a replaced news model (0x80) and property
            // BR.loading (0x4000). A null model counts as not busy, which hides the spinner.
            if ((dirtyFlags & 0x14080L) != 0) {
                // read detailModel.busy
                boolean detailModelBusy = detailModel != null ? detailModel.isBusy() : false;
                if((dirtyFlags & 0x14080L) != 0) {
                    if(detailModelBusy) {
                            dirtyFlags |= 0x10000000L;
                    }
                    else {
                            dirtyFlags |= 0x8000000L;
                    }
                }
                // read detailModel.busy ? View.VISIBLE : View.GONE
                detailModelBusyVisibility = ((detailModelBusy) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            }
            // 0x11080 adds property BR.globalNewsHtml (0x1000). Null global news keeps the title
            // and the first web view gone.
            if ((dirtyFlags & 0x11080L) != 0) {
                // read detailModel.globalNews
                detailModelGlobalNews = detailModel != null ? detailModel.getGlobalNews() : null;
                // Only null counts as missing, so an empty string still makes the title and the
                // first web view visible.
                boolean hasGlobalNews = detailModelGlobalNews != null;
                if((dirtyFlags & 0x11080L) != 0) {
                    if(hasGlobalNews) {
                            dirtyFlags |= 0x40000L;
                    }
                    else {
                            dirtyFlags |= 0x20000L;
                    }
                }
                // read (detailModel.globalNews != null) ? View.VISIBLE : View.GONE
                detailModelGlobalNewsVisibility = ((hasGlobalNews) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            }
            // 0x12080 adds property BR.localNewsHtml (0x2000). This step governs the description
            // and the second web view.
            if ((dirtyFlags & 0x12080L) != 0) {
                // read detailModel.localNews
                detailModelLocalNews = detailModel != null ? detailModel.getLocalNews() : null;
                boolean hasLocalNews = detailModelLocalNews != null;
                if((dirtyFlags & 0x12080L) != 0) {
                    if(hasLocalNews) {
                            dirtyFlags |= 0x100000L;
                    }
                    else {
                            dirtyFlags |= 0x80000L;
                    }
                }
                // read (detailModel.localNews != null) ? View.VISIBLE : View.GONE
                detailModelLocalNewsVisibility = ((hasLocalNews) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            }
            // Mask 0x10090 means a full rebind, a new news model (0x80) or a replaced local state
            // (0x10). Registering slot 4 lets a change of localState.visible set 0x400.
            if ((dirtyFlags & 0x10090L) != 0) {
                if (detailModel != null) {
                    // read detailModel.localState
                    detailModelLocalState = detailModel.getLocalState();
                }
                updateRegistration(4, detailModelLocalState);
            }
            // Mask 0x10cb0 also holds both visible bits, 0x400 and 0x800, because the divider
            // depends on both states. For example, a change of localState.visible alone (0x400)
            // still re-reads globalState here.
            if ((dirtyFlags & 0x10cb0L) != 0) {
                if (detailModel != null) {
                    // read detailModel.globalState
                    detailModelGlobalState = detailModel.getGlobalState();
                }
                // Registering slot 5 lets changes of globalState.visible reach
                // onChangeSecondButtonState and set 0x800.
                updateRegistration(5, detailModelGlobalState);
                if (detailModelGlobalState != null) {
                    // read detailModel.globalState.visible
                    detailModelGlobalStateVisible = detailModelGlobalState.isVisible();
                }
                if((dirtyFlags & 0x10cb0L) != 0) {
                    // 0x4000000 is the bit set in this pass that is read again, by the localState
                    // block below.
                    if(detailModelGlobalStateVisible) {
                            dirtyFlags |= 0x4000000L;
                    }
                    else {
                            dirtyFlags |= 0x2000000L;
                    }
                }
            }
            if ((dirtyFlags & 0x18180L) != 0) {
                if (detailModel != null) {
                    // read detailModel.state
                    detailModelState = detailModel.getState();
                }
                updateRegistration(8, detailModelState);
                // A null state counts as hidden, which makes the scroll view visible.
                boolean detailModelStateHidden = detailModelState == null || !detailModelState.isVisible();
                if((dirtyFlags & 0x18180L) != 0) {
                    if(detailModelStateHidden) {
                            dirtyFlags |= 0x400000L;
                    }
                    else {
                            dirtyFlags |= 0x200000L;
                    }
                }
                // read !detailModel.state.visible ? View.VISIBLE : View.GONE
                detailModelStateVisibility = ((detailModelStateHidden) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            }
        }
        // This block is entered only when globalState is visible, so localState.visible is read
        // only as the second operand of the && below. The local state is fetched again because the
        // earlier block runs only for mask 0x10090, and not, for example, when just 0x400 or 0x800
        // is set.
        if ((dirtyFlags & 0x4000000L) != 0) {
            if (detailModel != null) {
                // read detailModel.localState
                detailModelLocalState = detailModel.getLocalState();
            }
            updateRegistration(4, detailModelLocalState);
            if (detailModelLocalState != null) {
                // read detailModel.localState.visible
                detailModelLocalStateVisible = detailModelLocalState.isVisible();
            }
        }
        // Example: if globalState.visible is false, local becomes false whatever its own value,
        // and the divider is GONE. Only when both are true is the divider VISIBLE.
        if ((dirtyFlags & 0x10cb0L) != 0) {
            // read detailModel.globalState.visible && detailModel.localState.visible
            if (!detailModelGlobalStateVisible) {
                detailModelLocalStateVisible = false;
            }
            if((dirtyFlags & 0x10cb0L) != 0) {
                if(detailModelLocalStateVisible) {
                        dirtyFlags |= 0x1000000L;
                }
                else {
                        dirtyFlags |= 0x800000L;
                }
            }
            dividerVisibility = ((detailModelLocalStateVisible) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
        }

        // All three includes receive the same theme model, null included.
        if ((dirtyFlags & 0x10002L) != 0) {
            this.firstPlaceholder.setViewModel(detailViewModel);
            this.secondPlaceholder.setViewModel(detailViewModel);
            this.thirdPlaceholder.setViewModel(detailViewModel);
        }
        // firstPlaceholder shows globalState, secondPlaceholder shows localState and thirdPlaceholder
        // shows state.
        if ((dirtyFlags & 0x100a0L) != 0) {
            // Mask 0x100a0 means a full rebind, a new news model or a replaced globalState (0x20).
            // A visible change (0x800) keeps the same object and is left out.
            this.firstPlaceholder.setItemModel(detailModelGlobalState);
        }
        if ((dirtyFlags & 0x10090L) != 0) {
            this.secondPlaceholder.setItemModel(detailModelLocalState);
        }
        if ((dirtyFlags & 0x18180L) != 0) {
            // The scroll view is VISIBLE while the state placeholder is hidden or absent, and GONE
            // while it is visible.
            this.scrollView.setVisibility(detailModelStateVisibility);
        }
        if ((dirtyFlags & 0x11080L) != 0) {
            // The title and the first web view share one visibility, so they appear and disappear
            // together with the global news.
            this.titleView.setVisibility(detailModelGlobalNewsVisibility);
            this.firstWebView.setVisibility(detailModelGlobalNewsVisibility);
            WebViewBindings.loadHtmlWithBaseUrl(this.firstWebView, detailModelGlobalNews, null, null, null, null);
        }
        if ((dirtyFlags & 0x10cb0L) != 0) {
            this.divider.setVisibility(dividerVisibility);
        }
        if ((dirtyFlags & 0x12080L) != 0) {
            // The description and the second web view likewise follow the local news together.
            this.descriptionView.setVisibility(detailModelLocalNewsVisibility);
            this.secondWebView.setVisibility(detailModelLocalNewsVisibility);
            WebViewBindings.loadHtmlWithBaseUrl(this.secondWebView, detailModelLocalNews, null, null, null, null);
        }
        // setIndeterminateTintList exists only from API 21, so on older devices the bar keeps its
        // default tint.
        if ((dirtyFlags & 0x1000aL) != 0 && getBuildSdkInt() >= 21) {
            this.progressBar.setIndeterminateTintList(Converters.convertColorToColorStateList(detailViewModelPrimaryColor));
        }
        if ((dirtyFlags & 0x14080L) != 0) {
            this.progressBar.setVisibility(detailModelBusyVisibility);
        }
        if ((dirtyFlags & 0x10180L) != 0) {
            // Mask 0x10180 leaves out 0x8000 for the same reason as above: a visible change does
            // not replace the state object.
            this.thirdPlaceholder.setItemModel(detailModelState);
        }
        if ((dirtyFlags & 0x10200L) != 0) {
            // This runs on a full pass or after setWebViewClient, and both web views get the same
            // client.
            WebViewBindings.setWebViewClient(this.firstWebView, webViewClient);
            WebViewBindings.setWebViewClient(this.secondWebView, webViewClient);
        }
        // The includes' own pending bindings run after their view and item models were set above,
        // so they show this pass's values within the same pass.
        executeBindingsOn(this.firstPlaceholder);
        executeBindingsOn(this.secondPlaceholder);
        executeBindingsOn(this.thirdPlaceholder);
    }
}
