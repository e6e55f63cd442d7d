/*
 * Extends the search bar binding with the screen's two-way query field and its observers. Two
 * models are set from outside: the theme and the search list model. Two more observables, the
 * theme's primary color and the list model's search state, are fetched on each rebind and
 * registered in slots 0 and 1, so replacing them inside a model is picked up. Typing flows back
 * through searchTextWatcher, and editor actions reach onAction. executeBindings pushes the models
 * into the toolbar include, the progress bar, the empty view and the result list.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.adapters.Converters;

import android.databinding.DataBindingComponent;
import android.databinding.InverseBindingListener;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.adapter.reader.ExtendedListAdapter;
import de.lorbevex.ekz.onleihe.binding.ViewLayoutBindings;
import de.lorbevex.ekz.onleihe.listeners.EditorActionListener;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.reader.items.TeaSearchListViewModel;
import de.lorbevex.ekz.onleihe.placeholder.Placeholder;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

/**
 * Binds the search screen. The search field feeds the query into searchData, while the loading
 * flag, the search state and the theme color drive the progress bar, the empty view, the toolbar
 * and the result list. Dirty bits: 0x1 theme color, 0x2 search state, 0x4 theme, 0x8 searchData,
 * 0x10 toolbar, 0x20 search state field BR.visible, 0x40 searchData field BR.queryString, 0x80
 * searchData field BR.loading, 0x100 full rebind.
 */
public class SearchResultsBinding extends SearchBarBinding implements EditorActionListener.EditorActionHandler {
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;

    static {
        // The layout_placeholder include sits under view 3, the content frame, and fills slot 6.
        // The toolbar view is found by id and fills slot 7.
        sIncludes = new ViewDataBinding.IncludedLayouts(8);
        sIncludes.setIncludes(3, new String[] { "layout_placeholder" }, new int[] { 6 }, new int[] { R.layout.layout_placeholder });
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.toolbar, 7);
    }
    private final MaterialProgressBar progressBar;
    private final FrameLayout contentFrame;
    private final LinearLayout emptyContainer;
    private final CoordinatorLayout coordinator;
    /**
     * This is the inverse half of the two-way query binding. After each text change it reads the
     * field and writes the text into the current searchData, looked up at call time so a later
     * setSearchData takes effect. With no model the text is dropped.
     */
    private InverseBindingListener searchTextWatcher = new InverseBindingListener() {
        @Override
        public void onChange() {
            final String searchCharSequence = TextViewBindingAdapter.getTextString(searchField);
            final TeaSearchListViewModel searchListModel = searchData;

            if (searchListModel != null) {
                searchListModel.setQueryString(searchCharSequence);
            }
        }
    };
    private long mDirtyFlags = -1L;
    /**
     * Created once in the constructor and attached to the search field only during a full rebind
     * (0x100).
     */
    private final TextView.OnEditorActionListener editorActionListener;

    public SearchResultsBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }

    private SearchResultsBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slots 1, 6, 5 and 7 go to the superclass: the search field, the layout_placeholder
        // include cast to DualButtonBinding, the result list and the toolbar. The 5 is the count
        // of observer slots that onFieldChange handles.
        super(bindingComponent, root, 5, (EditText) bindings[1], (DualButtonBinding) bindings[6], (RecyclerView) bindings[5], (Toolbar) bindings[7]);
        this.searchField.setTag(null);
        this.coordinator = (CoordinatorLayout) bindings[0];
        this.coordinator.setTag(null);
        this.progressBar = (MaterialProgressBar) bindings[2];
        this.progressBar.setTag(null);
        this.contentFrame = (FrameLayout) bindings[3];
        this.contentFrame.setTag(null);
        this.emptyContainer = (LinearLayout) bindings[4];
        this.emptyContainer.setTag(null);
        this.resultList.setTag(null);
        setRootTag(root);
        this.editorActionListener = new EditorActionListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 256 is 0x100, the full-rebind bit, and every mask in executeBindings contains it.
            mDirtyFlags = 256;
        }
        // Only toolbarBinding is invalidated here, which matches the single executeBindingsOn call
        // at the end of executeBindings.
        toolbarBinding.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (toolbarBinding.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;

        // BR.themeVM routes to setDocument and BR.listViewModel to setSearchData; unknown ids
        // return false.
        if (BR.themeVM == variableId) {
            setDocument((ThemeViewModel) variable);
        }
        else if (BR.listViewModel == variableId) {
            setSearchData((TeaSearchListViewModel) variable);
        }
        else {
            variableSet = false;
        }

        return variableSet;
    }

    public void setDocument(ThemeViewModel Document) {
        // The theme is stored in the superclass field viewModel, which executeBindings reads back
        // into the local Document.
        updateRegistration(2, Document);
        super.viewModel = Document;
        synchronized (this) {
            mDirtyFlags |= 4;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }

    @Override
    public void setSearchData(TeaSearchListViewModel SearchData) {
        // Slot 3 observes searchData; its fields queryString, loading and placeholder each map to
        // their own bit in onChangeSearch.
        updateRegistration(3, SearchData);
        super.searchData = SearchData;
        synchronized (this) {
            mDirtyFlags |= 8;
        }
        notifyPropertyChanged(BR.listViewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onChangeDocumentProgress((ObservableInt) object, fieldId);

            case 1:
                return onChangeSearchState((Placeholder) object, fieldId);

            case 2:
                return onChangeDocument((ThemeViewModel) object, fieldId);

            case 3:
                return onChangeSearch((TeaSearchListViewModel) object, fieldId);

            case 4:
                return onChangeToolbar((DualButtonBinding) object, fieldId);
        }

        return false;
    }

    private boolean onChangeDocumentProgress(ObservableInt ViewModelDocumentLayoutViewModelPrimaryColor, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeSearchState(Placeholder ViewModelPlaceholderDesignPlaceholderState, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == BR.visible) {
            synchronized (this) {
                mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeDocument(ThemeViewModel Document, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeSearch(TeaSearchListViewModel SearchData, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x8L;
            }
            return true;
        }
        else if (fieldId == BR.queryString) {
            synchronized (this) {
                mDirtyFlags |= 0x40L;
            }
            return true;
        }
        else if (fieldId == BR.loading) {
            synchronized (this) {
                mDirtyFlags |= 0x80L;
            }
            return true;
        }
        else if (fieldId == BR.placeholder) {
            // A new placeholder sets the search-state bit 0x2, so executeBindings calls getState()
            // again and moves slot 1 to the new object.
            synchronized (this) {
                mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeToolbar(DualButtonBinding LayoutToolbarViewModel, int fieldId) {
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
        int primaryColor = 0;
        long dirtyFlags = 0;

        // Copy and clear under the lock. The local copy may gain extra branch bits below without
        // touching the shared field.
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }

        int visibilityGoneSearchState = 0;
        Placeholder searchState = null;
        boolean searchState_visible = false;
        String searchData_query = null;
        boolean videVisibility = false;
        int progressVisibility = 0;
        TeaSearchListViewModel searchData = this.searchData;
        ThemeViewModel Document = this.viewModel;
        ObservableInt ViewModelDocumentLayoutViewModelPrimaryColor = null;

        // Mask 0x10d adds the searchData bit to the color condition, while the inner 0x105 check
        // limits color work to a full rebind, a theme change or a color change.
        if ((dirtyFlags & 0x10dL) != 0) {

            if (((dirtyFlags & 0x105L) != 0)) {

                if (Document != null) {
                    // read viewModel.primaryColor
                    ViewModelDocumentLayoutViewModelPrimaryColor = Document.primaryColor;
                }
                // Registering slot 0 to the theme's current ObservableInt makes a later set() on
                // it raise 0x1 and re-read the color. With no theme, slot 0 is released and
                // primaryColor stays 0.
                updateRegistration(0, ViewModelDocumentLayoutViewModelPrimaryColor);


                if (ViewModelDocumentLayoutViewModelPrimaryColor != null) {
                    // read viewModel.primaryColor.get()
                    primaryColor = ViewModelDocumentLayoutViewModelPrimaryColor.get();
                }
            }
        }
        if ((dirtyFlags & 0x1eeL) != 0) {

            // Mask 0x12a covers a full rebind, BR.visible on the state, a new searchData or a new
            // state. Example: isVisible() true gives GONE for the empty container and false gives
            // VISIBLE; a null state counts as false.
            if (((dirtyFlags & 0x12aL) != 0)) {

                if (searchData != null) {
                    // read searchData.searchState
                    searchState = searchData.getState();
                }
                updateRegistration(1, searchState);


                if (searchState != null) {
                    // read searchData.searchState.visible
                    searchState_visible = searchState.isVisible();
                }
                if ((dirtyFlags & 0x12aL) != 0) {
                    if (searchState_visible) {
                        dirtyFlags |= 0x1000L;
                    }
                    else {
                        dirtyFlags |= 0x800L;
                    }
                }


                // read searchData.searchState.visible ? View.GONE : View.VISIBLE
                visibilityGoneSearchState = searchState_visible ? View.GONE : View.VISIBLE;
            }

            // With mask 0x148, the query text is re-read on a full rebind, on BR.queryString or on
            // a new searchData. Null searchData gives null text.
            if (((dirtyFlags & 0x148L) != 0)) {

                if (searchData != null) {
                    // read searchData.getQueryString()
                    searchData_query = searchData.getQueryString();
                }
            }

            // With mask 0x188, the busy flag drives the progress bar: isBusy() true shows it,
            // while false or a missing model hides it with GONE.
            if (((dirtyFlags & 0x188L) != 0)) {

                if (searchData != null) {
                    // read searchData.isLoading()
                    videVisibility = searchData.isBusy();
                }
                if ((dirtyFlags & 0x188L) != 0) {
                    if (videVisibility) {
                        dirtyFlags |= 0x400L;
                    }
                    else {
                        dirtyFlags |= 0x200L;
                    }
                }


                // read searchData.isLoading() ? View.VISIBLE : View.GONE
                progressVisibility = videVisibility ? View.VISIBLE : View.GONE;
            }
        }
        // Listeners are attached once per full rebind. setTextWatcher replaces the watcher this
        // adapter put on the field before, so repeated full rebinds do not stack watchers.
        if ((dirtyFlags & 0x100L) != 0) {
            // api target 1

            this.searchField.setOnEditorActionListener(editorActionListener);
            TextViewBindingAdapter.setTextWatcher(this.searchField, (TextViewBindingAdapter.BeforeTextChanged) null, (TextViewBindingAdapter.OnTextChanged) null, (TextViewBindingAdapter.AfterTextChanged) null, searchTextWatcher);
        }
            // setText returns early when the text is unchanged. So if the model echoes the typed
            // query back through BR.queryString, the field and its cursor stay as they are.
            if ((dirtyFlags & 0x148L) != 0) {
                // api target 1

                TextViewBindingAdapter.setText(this.searchField, searchData_query);
            }
        // The theme goes to the toolbar include when it is replaced, changes as a whole, or on a
        // full rebind (0x104).
        if ((dirtyFlags & 0x104L) != 0) {

            // api target 1

            this.toolbarBinding.setViewModel(Document);
        }
        // Mask 0x10a passes on the state object, not its visible field, so a BR.visible-only
        // change (0x20) skips this block.
        if ((dirtyFlags & 0x10aL) != 0) {

                // api target 1

            this.toolbarBinding.setItemModel(searchState);
        }
        // Below API 21 the tint is not set at all.
        if ((dirtyFlags & 0x105L) != 0) {
            // api target 21

            if(getBuildSdkInt() >= 21){this.progressBar.setIndeterminateTintList(Converters.convertColorToColorStateList(primaryColor));}
        }
        if ((dirtyFlags & 0x188L) != 0) {
            // api target 1

            this.progressBar.setVisibility(progressVisibility);
        }
        if ((dirtyFlags & 0x12aL) != 0) {
            // api target 1

            ViewLayoutBindings.setVisibilityFaded(this.emptyContainer, visibilityGoneSearchState);
        }
        // The adapter is attached again only when the theme or searchData object changes, or on a
        // full rebind. Query, loading and state field changes do not reach this call.
        if ((dirtyFlags & 0x10cL) != 0) {
            // api target 1

            ExtendedListAdapter.attach(this.resultList, searchData, Document);
        }
        // Runs the toolbar include's pending bindings after setViewModel and setItemModel above.
        executeBindingsOn(toolbarBinding);
    }

    /**
     * Every id takes the same path: the action goes to the current searchData. With no model, it
     * is reported as not handled by returning false.
     */
    @Override
    public final boolean onAction(int id, TextView v, int actionId, KeyEvent event) {
        final TeaSearchListViewModel searchListViewModel = this.searchData;

        if (searchListViewModel != null) {
            return searchListViewModel.onEditorAction(v, actionId, event);
        }
        else {
            return false;
        }
    }
}
