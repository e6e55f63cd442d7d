/*
 * Search screen that shows suggestions while the user types in a toolbar SearchView. A
 * SearchSuggestionsViewModel holds the search text and feeds a staggered list. Text moves both
 * ways: typing goes into the model, and model text changes are copied back into the SearchView.
 * Submitting runs the model's pending search, while choosing a suggestion opens search results and
 * finishes the activity. The model's state is saved with the fragment and restored in onCreate.
 */
package de.lorbevex.ekz.onleihe.fragment;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.activity.SearchResultActivity;
import de.lorbevex.ekz.onleihe.adapter.StaggeredItemAdapter;
import de.lorbevex.ekz.onleihe.backend.ServiceLocator;
import de.lorbevex.ekz.onleihe.binding.WeakPropertyChangedCallback;
import de.lorbevex.ekz.onleihe.binding2.BrowseBinding;
import de.lorbevex.ekz.onleihe.model.ForwardLink;
import de.lorbevex.ekz.onleihe.model.local.StorageUtilSearchHistory;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;
import de.lorbevex.ekz.onleihe.util.UiUtils;
import de.lorbevex.ekz.onleihe.view.SectionDividerDecoration;
import de.lorbevex.ekz.onleihe.view.StaggeredGridSpacingDecoration;
import de.lorbevex.ekz.onleihe.viewmodel.SearchSuggestionsViewModel;

public class SearchSuggestionFragment
        extends ServiceBindingFragment<BrowseBinding>
        implements SearchSuggestionsViewModel.SuggestionClickListener {

    /**
     * Created in onCreate, then shared by the binding, the list adapter and the SearchView
     * listeners.
     */
    SearchSuggestionsViewModel suggestionPresenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final PreferenceStore store = PreferenceStore.create(getContext());
        this.suggestionPresenter =
                new SearchSuggestionsViewModel(getContext(),
                                               store,
                                               ServiceLocator.getInstance(getContext())
                                                       .getTicketService(),
                                               new StorageUtilSearchHistory(store));
        suggestionPresenter.setListener(this);
        setHasOptionsMenu(true);
        // Restores what saveState wrote in onSaveInstanceState, after the model has been created.
        if (savedInstanceState != null) {
            this.suggestionPresenter.restoreState(savedInstanceState);
        }
    }

    @Override
    protected void onBind(BrowseBinding binding,
                          Bundle savedInstance) {
        super.onBind(binding, savedInstance);

        binding.setBrowseModel(this.suggestionPresenter);

        binding.trackList.addItemDecoration(new SectionDividerDecoration(getContext()));
        binding.trackList.addItemDecoration(new StaggeredGridSpacingDecoration(
                getResources()
                        .getDimensionPixelSize(R.dimen.staggered_sections_horizontal_spacing)));
        // The adapter uses the same model that the binding shows, so both reflect one set of
        // suggestions.
        binding.trackList.setAdapter(new StaggeredItemAdapter(
                this.suggestionPresenter,
                getSession()));


        ((RecyclerView) binding.getRoot().findViewById(R.id.recyclerView))
                .addOnScrollListener(new RecyclerView.OnScrollListener() {
                    // The last reported scroll state. onScrolled hides the keyboard only while the
                    // user drags the list, not while it settles or scrolls by code.
                    int state;

                    @Override
                    public void onScrolled(final RecyclerView recyclerView,
                                           final int dx,
                                           final int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        if (state == RecyclerView.SCROLL_STATE_DRAGGING) {
                            UiUtils.hideKeyboard(getContext(), recyclerView);
                        }
                    }

                    @Override
                    public void onScrollStateChanged(final RecyclerView recyclerView,
                                                     final int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        this.state = newState;
                    }
                });
        // With an inset of 0, the search field starts right after the navigation icon.
        binding.toolbar.setContentInsetStartWithNavigation(0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fragment_search_suggestion, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search)
                .getActionView();
        // Keeps the field expanded rather than collapsed to an icon, and lets it take the full
        // toolbar width.
        searchView.setIconifiedByDefault(false);
        searchView.setMaxWidth(Integer.MAX_VALUE);
        // Passing false only shows the text and does not submit it; after a restore, this is the
        // restored query.
        searchView.setQuery(suggestionPresenter.getSearchText(), false);

        // Property 162 changes on the model are routed to syncQueryText with this SearchView.
        WeakPropertyChangedCallback.addPropertyChangedCallback(
                suggestionPresenter,
                searchView,
                162,
                SearchSuggestionFragment::syncQueryText);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String query) {
                // Returning true tells SearchView the submit is handled, so its default search
                // action does not run.
                SearchSuggestionFragment.this.suggestionPresenter.submitPendingSearch();
                return true;
            }

            @Override
            public boolean onQueryTextChange(final String newText) {
                SearchSuggestionFragment.this.suggestionPresenter.setSearchText(newText);
                return true;
            }
        });
        //noinspection Convert2MethodRef
        searchView.setOnKeyListener((view, i, keyEvent) -> this.handleKey(view, i, keyEvent));
    }

    private static void syncQueryText(final SearchView searchView,
                                      final SearchSuggestionsViewModel viewModel,
                                      final int property) {
        // setQuery triggers onQueryTextChange, which calls setSearchText on the model. The
        // equality check stops that round trip from writing the same text again.
        if (!TextUtils.equals(searchView.getQuery(), viewModel.getSearchText())) {
            searchView.setQuery(viewModel.getSearchText(), false);
        }
    }

    private boolean handleKey(final View view,
                              final int keyCode,
                              final KeyEvent keyEvent) {
        // Enter is consumed on both key down and key up, but the search is submitted only on key
        // up, so one press submits once.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                suggestionPresenter.submitPendingSearch();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Focuses the search field each time the menu is prepared.
        menu.findItem(R.id.menu_search)
                .getActionView()
                .requestFocus();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Pairs with restoreState in onCreate.
        this.suggestionPresenter.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        if (suggestionPresenter != null) {
            // Drops this fragment as the suggestion listener before it is destroyed.
            suggestionPresenter.setListener(null);
        }
        super.onDestroy();
    }

    @Override
    public void onSuggestionSelected(final ForwardLink link) {
        startActivity(SearchResultActivity.createIntent(getContext(), link));
        // Finishing the activity takes the suggestion screen off the back stack, so back from the
        // results skips it.
        getActivity().finish();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_search_suggestion;
    }
}
