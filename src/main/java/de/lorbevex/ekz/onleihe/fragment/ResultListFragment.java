/*
 * Shows a SearchView2 result list in a RecyclerView and keeps that model across recreation through
 * a RetainedStateFragment child. applyViewModel and onBind wire the model to this fragment through
 * a property callback and weak listener references; bindContent then sets the list view model, the
 * divider decoration and the prefetch scroll listener. ResultListCallback turns property changes
 * from the model into scrolls and adapter notifications. The options menu offers sort options and
 * an edit action that starts an ActionModeController, and opening a result marks a pending scroll
 * that onStart carries out on return.
 */
package de.lorbevex.ekz.onleihe.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.activity.DocumentDetailsActivity;
import de.lorbevex.ekz.onleihe.activity.DrawerActivity;
import de.lorbevex.ekz.onleihe.adapter.ItemListAdapter2;
import de.lorbevex.ekz.onleihe.binding.WeakPropertyChangedCallback;
import de.lorbevex.ekz.onleihe.binding2.RefreshListBaseBinding;
import de.lorbevex.ekz.onleihe.util.ErrorHelper;
import de.lorbevex.ekz.onleihe.util.UiUtils;
import de.lorbevex.ekz.onleihe.util.list.ActionModeController;
import de.lorbevex.ekz.onleihe.view.LastDividerDecoration;
import de.lorbevex.ekz.onleihe.viewmodel.PositionedView;
import de.lorbevex.ekz.onleihe.viewmodel.SearchEntryViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.SearchView2;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.facets.FacetFilterManager;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * This Fragment is responsible to show the result list.
 */
public class ResultListFragment extends ServiceBindingFragment<RefreshListBaseBinding>
        implements android.support.v7.view.ActionMode.Callback, SearchView2.OnRefreshListener,
                   SearchView2.OnItemAttachListener, SearchView2.ErrorListener {

    /**
     * Key passed to RetainedStateFragment.getOrCreate, so the same holder is found again after
     * recreation.
     */
    private static final String stateKey = ResultListFragment.class.getName() + "$State";

    /**
     * Tag for the facets dialog opened from the list's click handler.
     */
    private static final String infoDialogTag = FacetsRootFragment.class.getName();

    /**
     * the view model which adapts to the search items.
     */
    private SearchView2 viewModel;

    /**
     * retains the view model state.
     */
    private RetainedStateFragment<SearchView2> stateHolder;

    /**
     * the action mode callback for the edit mode.
     */
    private ActionModeController<SearchView2> refresher;

    /**
     * the listener which listens for property changes
     */
    private final WeakPropertyChangedCallback<ResultListFragment, SearchView2> propertyCallback = new ResultListCallback(this);

    /**
     * the loader for the lookahead.
     */
    private ItemListAdapter2.PrefetchScrollListener lookaheadLoader;

    /**
     * the divider decoration added to the list.
     */
    private LastDividerDecoration dividerDecoration;

    /**
     * Set when a result opens the details screen and consumed by the next onStart.
     */
    private boolean pendingScroll = false;


    /**
     * the theme viewModel.
     */
    private ThemeViewModel icons;

    /**
     * Sets the view model and stores it in the retained state.
     *
     * @param viewModel the view model to show.
     */
    public void setViewModel(SearchView2 viewModel) {
        // Replaces the model and also overwrites the retained state with it.
        applyViewModel(viewModel, true);
    }

    /**
     * The same instance returns early, so listeners are never registered twice. The old model is
     * detached first; the new one is wired only if a binding exists, and otherwise onBind does it
     * later. With overwriteState false the holder keeps its previous model.
     */
    public void applyViewModel(SearchView2 viewModel, boolean overwriteState) {
        if (this.viewModel == viewModel) return;
        if (this.viewModel != null) {
            this.viewModel.removeOnPropertyChangedCallback(propertyCallback);
            this.viewModel.setReloadListener((WeakReference<SearchView2.OnRefreshListener>) null);
            this.viewModel.setItemListener((WeakReference<SearchView2.OnItemAttachListener>) null);
        }

        if (stateHolder != null && overwriteState)
            stateHolder.setState(viewModel);
        this.viewModel = viewModel;
        RefreshListBaseBinding binding = getBinding();
        if (this.viewModel != null && binding != null) {
            this.viewModel.addOnPropertyChangedCallback(propertyCallback);
            this.viewModel.setReloadListener(new WeakReference<SearchView2.OnRefreshListener>(this));
            this.viewModel.setItemListener(new WeakReference<SearchView2.OnItemAttachListener>(this));
            bindContent(binding);
        }
    }

    public SearchView2 getViewModel() {
        return viewModel;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The holder is looked up or created under stateKey, and its state replaces the field, so
        // a model kept across recreation is used again.
        this.stateHolder = RetainedStateFragment.getOrCreate(getChildFragmentManager(), viewModel, stateKey);
        this.viewModel = stateHolder.getState();
        // Supplies the sort and edit icons used in onCreateOptionsMenu.
        icons = ThemeViewModel.getInstance(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        RefreshListBaseBinding binding = getBinding();
        // Runs once after returning from the details screen. It scrolls to the first selected item
        // below getTotalResultCount, stops at the first missing item, and skips positions the adapter
        // does not hold yet.
        if (pendingScroll && binding != null && viewModel != null &&
                binding.recycler.getAdapter() != null) {
            for (int i = 0; i < viewModel.getTotalResultCount(); i++) {
                SearchEntryViewModel obj = viewModel.getItem(i);
                if (obj != null && obj.isSelected()) {
                    if (binding.recycler.getAdapter()
                                    .getItemCount() > i) {
                        binding.recycler.smoothScrollToPosition(i);
                    }
                    break;
                } else if (obj == null) {
                    break;
                }
            }
        }
        // Cleared even when no scroll happened, so the jump only follows an item click.
        pendingScroll = false;
    }

    @Override
    public void onDestroy() {
        // Detaches from the model without touching the retained state, so a recreated fragment
        // gets the same model back.
        applyViewModel(null, false);
        setHasOptionsMenu(false);
        super.onDestroy();
    }

    @Override
    protected void onBind(RefreshListBaseBinding binding, Bundle savedInstanceState) {
        // Wires the current or restored model once the view binding exists; unlike applyViewModel,
        // this path also sets the error listener.
        super.onBind(binding, savedInstanceState);
        binding.setClickHandler(this::showItemInfo);
        if (viewModel != null) {
            viewModel.addOnPropertyChangedCallback(propertyCallback);
            viewModel.setReloadListener(new WeakReference<SearchView2.OnRefreshListener>(this));
            viewModel.setErrorListener(new WeakReference<>(this));
            viewModel.setItemListener(new WeakReference<SearchView2.OnItemAttachListener>(this));
            bindContent(binding);
        }
    }

    /**
     * Without a model or a facet manager the click is ignored; otherwise the facets dialog is
     * shown as a child fragment.
     */
    private void showItemInfo(View v) {
        if (viewModel == null)
            return;
        FacetFilterManager sortOption = viewModel.getFacetManager();
        if (sortOption == null)
            return;
        FacetsDialog.newInstance(getContext(), sortOption)
                    .show(getChildFragmentManager(), infoDialogTag);
    }

    @Override
    public void setUserVisibleHint(
            boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Visibility drives the model: becoming visible starts it and restarts the edit action
        // mode if edit mode was active, and becoming hidden pauses it.
        if (viewModel != null) {
            if (isVisibleToUser) {
                viewModel.start();
                if (viewModel.isEditMode())
                    attachRefresher();
            } else {
                viewModel.pause();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        RefreshListBaseBinding binding = getBinding();
        // The menu is built only when both a model and a binding exist.
        if (viewModel != null && binding != null) {
            inflater.inflate(R.menu.fragment_result_list, menu);
            // Sort click listeners hold the model weakly, so a menu item that outlives it does not
            // keep it reachable; a click then reports unhandled.
            WeakReference<SearchView2> vm = new WeakReference<>(viewModel);
            // inflate the menu entries from the search result.
            MenuItem item = menu.findItem(R.id.menu_sort);
            if (viewModel.isHeaderVisible()) {
                item.setVisible(true);
                item.setEnabled(true);
                item.setIcon(icons.sortIcon.get());
                // fill the group menu
                SubMenu submenu = item.getSubMenu();
                // Each option becomes a checkable item in group 1 with its index as id and order,
                // so the third option gets id 2; the exclusive group check makes them behave as
                // radio buttons.
                List<SearchView2.TabItem2> menuEntries = viewModel.getSortOptions();
                int size = menuEntries.size();
                for (int idx = 0; idx < size; idx++) {
                    SearchView2.TabItem2 tabItem = menuEntries.get(idx);
                    MenuItem submenuItem = submenu.add(1, idx, idx, tabItem.getTitle());
                    submenuItem.setCheckable(true);
                    submenuItem.setChecked(tabItem.isSelected());
                    submenuItem.setOnMenuItemClickListener(menuItem -> selectSortOption(vm, tabItem, menuItem));
                }
                submenu.setGroupCheckable(1, true, true);
            } else {
                item.setVisible(false);
                item.setEnabled(false);
            }
            // add edit button.
            MenuItem editMenu = menu.findItem(R.id.menu_edit);
            // The edit action appears only for editable models, with a title taken from the model.
            if (viewModel.isEditable()) {
                editMenu.setVisible(true);
                editMenu.setEnabled(true);
                editMenu.setIcon(icons.editModeIcon.get());
                editMenu.setTitle(viewModel.getEditMenuTitle());
                editMenu.setOnMenuItemClickListener(this::onEditMenuClicked);

            } else {
                editMenu.setVisible(false);
                editMenu.setEnabled(false);
            }
        }
    }

    /**
     * Returns true when the model is still reachable and took the option, and false otherwise.
     */
    private static boolean selectSortOption(WeakReference<SearchView2> vmRef, SearchView2.TabItem2 item,
            MenuItem menuItem) {
        SearchView2 vm = vmRef.get();
        if (vm != null) {
            vm.selectSortOption(item);
            return true;
        }
        return false;
    }

    /**
     * starts the edit mode.
     *
     * @param item the edit button.
     *
     * @return always true.
     */
    private boolean onEditMenuClicked(MenuItem item) {
        attachRefresher();
        return true;
    }

    @Override
    public void onDestroyView() {
        // Before the view goes, the refresher is told whether the model is still in edit mode; the
        // loader is dropped because it was registered on the RecyclerView being destroyed.
        if (refresher != null) {
            if (viewModel != null)
                refresher.setDeletable(viewModel.isEditMode());
        }
        this.lookaheadLoader = null;
        super.onDestroyView();
    }

    /**
     * bind the content to the list.
     *
     * @param binding the binding of the listfragment.
     */
    private void bindContent(RefreshListBaseBinding binding) {
        // consider the tabs in the menu
        setHasOptionsMenu(viewModel.isTabsVisible());
        // initialize view
        binding.setListViewModel(viewModel);
        // set the decorator
        if (!getActivity().getResources()
                          .getBoolean(R.bool.list_item_document_item_tablet_layout)) {
            // Phone layouts get a divider and shadow decoration, and any previous one is removed
            // first so that rebinding does not stack them; tablet layouts get none.
            Drawable dividerDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.result_list_divider);
            Drawable shadowDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.shade_list);
            LastDividerDecoration decoration = new LastDividerDecoration(dividerDrawable, shadowDrawable);
            if (this.dividerDecoration != null) {
                binding.recycler.removeItemDecoration(this.dividerDecoration);
            }
            this.dividerDecoration = decoration;
            binding.recycler.addItemDecoration(decoration);
        }
        // set the loader
        if (this.lookaheadLoader != null) {
            binding.recycler.removeOnScrollListener(this.lookaheadLoader);
        }
        // Each bind makes a new loader from the model page size and the loading_lookahead
        // resource. A previous loader is first passed to removeOnScrollListener, so the field holds at most one.
        this.lookaheadLoader = new ItemListAdapter2.PrefetchScrollListener(viewModel.getPageSize(), getResources().getInteger(R.integer.loading_lookahead));
        // Load-range requests go to the model's loadPages.
        lookaheadLoader.setLoadRangeListener(viewModel::loadPages);
        binding.recycler.addOnScrollListener(this.lookaheadLoader);

        // restore the position
        if (this.viewModel instanceof PositionedView) {
            // Models with a stored position are scrolled there without animation on each bind.
            binding.recycler.scrollToPosition(((PositionedView) this.viewModel).getPosition());
        }
        // Evaluates pending bindings now, so the list view model is applied before this method
        // returns rather than on the next frame.
        binding.executePendingBindings();
    }

    /**
     * attach the refresher to the activity.
     */
    private void attachRefresher() {
        // Action mode needs an AppCompatActivity; otherwise nothing starts and refresher is left
        // unchanged. Each call builds a new controller for the current model.
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof AppCompatActivity) {
            this.refresher = new ActionModeController<>(getContext(), viewModel, new WeakReference<>(this));
            ((AppCompatActivity) getActivity()).startSupportActionMode(refresher);
        }
    }

    @Override
    public void onError(Throwable t) {
        // ErrorHelper turns the throwable into a title and message, which are shown with UiUtils.
        ErrorHelper.ErrorContent errorContent = ErrorHelper.createErrorContent(getContext(), t, null);
        UiUtils.showErrorMessage(getContext(), errorContent.title, errorContent.message);
    }

    @Override
    public void openBrowse() {
        // Opens DrawerActivity with the BrowseFragment class name in the fragmentClassName extra.
        Intent intent = new Intent(getContext(), DrawerActivity.class);
        // fragment to show in the drawer activity
        intent.putExtra("fragmentClassName", BrowseFragment.class.getName());
        getContext().startActivity(intent);
    }

    @Override
    public void onItemClick(int position, SearchEntryViewModel someObject) {
        // Inside DocumentDetailsActivity a click does nothing; elsewhere the details screen opens
        // at this position and a scroll back is marked for onStart.
        if (!(getActivity() instanceof DocumentDetailsActivity)) {
            pendingScroll = true;
            startActivity(DocumentDetailsActivity.createIntentFromViewModel(getContext(), viewModel, position));
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_result_list;
    }

    /**
     * Receives the owner fragment from WeakPropertyChangedCallback and casts the owner and sender
     * before dispatching by property id.
     */
    private static class ResultListCallback extends WeakPropertyChangedCallback {

        ResultListCallback(ResultListFragment owner) {
            super(owner, null);
        }

        @Override
        public void onPropertyChanged(Object owner, android.databinding.Observable sender, int propertyId) {
            handlePropertyChanged((ResultListFragment) owner, (SearchView2) sender, propertyId);
        }

        public void handlePropertyChanged(ResultListFragment res, SearchView2 vm, int propertyId) {
            // Changes that arrive while no binding exists are dropped.
            final RefreshListBaseBinding binding = res.getBinding();
            if (binding != null) {
                switch (propertyId) {
                    case BR.totalResultCount:
                    case BR.addMoreAvailable:
                        // Scrolls only to a position the adapter already holds; models without a
                        // position get scrollToPosition(0). Every item is then redrawn.
                        if (vm instanceof PositionedView) {
                            int pos = ((PositionedView) vm).getPosition();
                            if (pos >= 0 && binding.recycler.getAdapter() != null &&
                                    binding.recycler.getAdapter()
                                                    .getItemCount() > pos)
                                binding.recycler.smoothScrollToPosition(pos);
                        } else
                            binding.recycler.scrollToPosition(0);
                        RecyclerView.Adapter adapter = binding.recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                        break;
                    // Menu availability follows isTabsVisible, and the activity rebuilds its
                    // options menu.
                    case BR.optionsMenuEnabled:
                        res.setHasOptionsMenu(vm.isTabsVisible());
                        FragmentActivity activity = res.getActivity();
                        if (activity != null)
                            activity.invalidateOptionsMenu();
                        break;
                    case BR.invalidatedRange:
                        // Only the invalidated range is redrawn; for example, start 20 with count
                        // 10 refreshes items 20 to 29.
                        RecyclerView.Adapter adapter1 = binding.recycler.getAdapter();
                        if (adapter1 != null)
                            adapter1.notifyItemRangeChanged(vm.getInvalidatedRange().start, vm.getInvalidatedRange().count);
                        break;
                    case BR.loading:
                        // While loading, a negative total result count refreshes the whole list;
                        // other loading changes are ignored.
                        if (vm.getTotalResultCount() < 0) {
                            RecyclerView.Adapter adapter2 = binding.recycler.getAdapter();
                            if (adapter2 != null)
                                adapter2.notifyDataSetChanged();
                        }
                        break;
                    // Position changes scroll smoothly only to an index the adapter already holds;
                    // unlike the count case, there is no fallback scroll to the top.
                    case BR.position:
                        if (vm instanceof PositionedView) {
                            int pos = ((PositionedView) vm).getPosition();
                            if (pos >= 0 && binding.recycler.getAdapter() != null &&
                                    binding.recycler.getAdapter()
                                                    .getItemCount()> pos)
                                binding.recycler.smoothScrollToPosition(pos);
                        }
                }
            }
        }
    }

}
