/*
 * Shows full-text search results for the book open in the current reader, together with a search
 * field placed in the action bar. A query submitted from that field goes through startSearch,
 * which gets the reader's SearchReader, registers this fragment as its observer and starts the
 * search. Each event the helper sends marks the list for refresh, updates the header and progress
 * bar, and unregisters the fragment once the search stops, completes or does not start.
 * updateSearchResults is the single place that attaches the adapter and redraws the list, and it
 * depends on onCreateView having already set up the list, header and progress views.
 */
package de.lorbevex.ekz.onleihe.reader.fragments;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.lorbevex.ekz.onleihe.reader.ReaderMainActivity;
import de.lorbevex.ekz.onleihe.reader.ResourceIds;
import de.lorbevex.ekz.onleihe.reader.reader.ui.theme.ReadingTheme;
import de.lorbevex.ekz.onleihe.reader.reader.ReaderBase;
import de.lorbevex.ekz.onleihe.reader.reader.SearchReader;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

/**
 * Fragment showing the list of search results.
 */
public class SearchFragment extends BaseReaderFragment implements Observer {

    /**
     * Holds the trimmed text of the search field, is put back into the field whenever the options
     * menu is built, and is set to an empty string when searching stops.
     */
    public String searchQuery;
    public Menu menu;
    /**
     * Taken lazily from the current reader by startSearch or setSearching, and cleared by
     * releaseSearchHelper.
     */
    private SearchReader searchHelper;
    /**
     * Starts with a null referent, so the first updateSearchResults call made while a reader is
     * open counts as a change of reader and forces a refresh.
     */
    private WeakReference<ReaderBase> currentReaderRef = new WeakReference<ReaderBase>(null);
    private boolean refreshNeeded = true;
    /**
     * Set by startSearch so the next refresh attaches the helper's adapter to the list once,
     * instead of on every redraw.
     */
    private boolean adapterPending = true;

    private ListView listView;
    private TextView headerText;
    private ProgressBar progressBar;
    private int selectedPosition;

    /**
     * Constructor.
     */
    public SearchFragment() {
        // Must exist before attachment, because BaseReaderFragment.onAttach calls initAdapter on
        // it.
        drawerAdapter = new DrawerAdapter(this);
        title = "Search";
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(ResourceIds.LayoutRes.rmsdk__layout_search_list_view, container, false);
        listView = (ListView) rootView.findViewById(ResourceIds.IdRes.rmsdk__searchListView);
        headerText = (TextView) rootView.findViewById(ResourceIds.IdRes.rmsdk__lblHeaderText);
        progressBar = (ProgressBar) rootView.findViewById(ResourceIds.IdRes.rmsdk__pbHeaderProgress);
        // SEARCH_VIEW makes isMainView and usesBackStack return false for this fragment.
        currentSection = ReaderMainActivity.ViewMode.SEARCH_VIEW;
        progressBar.setVisibility(View.VISIBLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                SearchFragment.this.selectedPosition = position;
                progressBar.setVisibility(View.INVISIBLE);
                searchHelper.openItem(selectedPosition);
            }
        });        //register this fragment to receive the options menu callback that sets up the search view
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (menu != null) {
            inflater.inflate(ResourceIds.MenuRes.rmsdk__search_view_menu, menu);
        }
        this.menu = menu;
        if (menu != null) {
            // Every inflated item is hidden first so that only the search item is shown.
            final int size = menu.size();
            for (int i = 0; i < size; i++) {
                menu.getItem(i).setVisible(false);
            }
            final MenuItem searchMenuItem = menu.findItem(ResourceIds.IdRes.rmsdk__action_search_sv);
            searchMenuItem.setVisible(true);
            setupSearchView(searchMenuItem);
        }

    }

    private void applySearchViewStyle(final SearchView searchView) {
        ReaderMainActivity activity = (ReaderMainActivity) getActivity();
        if (activity == null || searchView == null) {
            return;
        }
        final TextView textView = (TextView) searchView.findViewById(ResourceIds.IdRes.search_src_text);
        if (textView != null) {
            // The single-argument setTextAppearance overload exists only from API 23 (M), so
            // earlier versions use the Context form.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                textView.setTextAppearance(getContext(), ResourceIds.StyleRes.RMSDKActionBarTitleTextStyle);
            } else {
                textView.setTextAppearance(ResourceIds.StyleRes.RMSDKActionBarTitleTextStyle);
            }

            // Falls back to opaque white text and hint when the theme manager has no theme.
            if (activity.getThemeManager().getTheme() != null) {
                textView.setTextColor(activity.getThemeManager().getTheme().getColor(ReadingTheme.ColorKey.TEXTCOLOR));
                textView.setHintTextColor(activity.getThemeManager().getTheme().getColor(ReadingTheme.ColorKey.TEXTCOLOR));
            } else {
                textView.setTextColor(0xFFFFFFFF);
                textView.setHintTextColor(0xFFFFFFFF);
            }

        }

    }

    private void setupSearchView(MenuItem searchMenuItem) {
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        applySearchViewStyle(searchView);
        // Expands the field and fills it with the stored query; passing false fills the text
        // without submitting it.
        searchView.setIconified(false);
        searchView.setQuery(searchQuery, false);
        // clearing focus to hide keyboard.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The keyboard is hidden and focus cleared so that rebuilding the menu does not bring up
        // the keyboard.
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        searchView.clearFocus();
        // getActionBar goes through the drawer adapter's weak fragment reference and casts the
        // activity to ReaderMainActivity.
        if (drawerAdapter.getActionBar() != null) {
            drawerAdapter.getActionBar().setDisplayHomeAsUpEnabled(false);
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // hiding keyboard
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

                // Submitted text is checked before trimming: "a" shows the too-short message,
                // while "ab" starts a search.
                if (query.length() < 2) {
                    Toast.makeText(activity, ResourceIds.StringResources.SEARCH_STRING_TOO_SHORT, Toast.LENGTH_SHORT).show();
                } else {
                    startSearch(query);
                }
                // Returning false leaves the SearchView to do its default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                if (query != null) {
                    String trim = query.trim();
                    // Only a real change in the trimmed text is stored; clearing the field to
                    // blank also stops the search and resets the view.
                    if (!trim.equals(searchQuery)) {
                        if (trim.length() == 0) {
                            setSearching(false);
                        }
                        searchQuery = trim;
                    }
                }
                return false;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // hiding keyboard
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                // An empty stored query resets the search state before the back press leaves this
                // view.
                if (searchQuery != null && searchQuery.length() == 0){
                    setSearching(false);
                }
                activity.onBackPressed();
                return false;
            }
        });
    }

    public void releaseSearchHelper() {
        this.searchHelper = null;
    }

    public void updateSearchResults() {
        ReaderBase currentReader = ReaderMainActivity.getCurrentReader();
        // A different reader, including the first one seen, invalidates whatever the list
        // currently shows.
        if (currentReader != currentReaderRef.get()) {
            // reader has changed since last update, clear current results
            currentReaderRef = new WeakReference<ReaderBase>(currentReader);
            refreshNeeded = true;
        }

        // Nothing is redrawn until the view exists and a helper is set, and refreshNeeded stays
        // true until then.
        if (refreshNeeded && listView != null && searchHelper != null) {
            // One result uses the singular string and several use the formatted count, e.g. 5
            // gives the plural string with 5; zero shows "no result" only once the progress bar is
            // invisible, that is, after a search has ended.
            if (searchHelper.getAdapter().getCount() == 1) {
                headerText.setText(ResourceIds.StringResources.SEARCH_RESULT_FOUND);
            } else if (searchHelper.getAdapter().getCount() > 1) {
                headerText.setText(String.format(getString(ResourceIds.StringResources.SEARCH_RESULTS_FOUND), searchHelper.getAdapter().getCount()));
            } else if (progressBar.getVisibility() == View.INVISIBLE) {
                //show no results found, if progress is invisible and adapter is empty.
                headerText.setText(getString(ResourceIds.StringResources.STRING_SEARCH_NORESULT));
            }

            if (adapterPending) {
                listView.setAdapter(searchHelper.getAdapter());
                adapterPending = false;
            }
            searchHelper.getAdapter().notifyDataSetChanged();
            refreshNeeded = false;
        }


    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Coming back into view redraws results that may have changed while the fragment was
        // hidden.
        if (!hidden)
            updateSearchResults();
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only search events from a SearchReader are handled, and only while a helper is set; each
        // of them marks the list for refresh.
        if ((observable instanceof SearchReader) && (data instanceof SearchReader.SearchEvent) && searchHelper != null) {
            refreshNeeded = true;
            // Stopped and not-started searches both unregister the fragment, hide progress and
            // report no result.
            if (data == SearchReader.SearchEvent.SEARCH_STOPPED) {
                searchHelper.deleteObserver(this);
                progressBar.setVisibility(View.INVISIBLE);
                headerText.setText(getString(ResourceIds.StringResources.STRING_SEARCH_NORESULT));
            }
            if (data == SearchReader.SearchEvent.SEARCH_NOT_STARTED) {
                searchHelper.deleteObserver(this);
                progressBar.setVisibility(View.INVISIBLE);
                headerText.setText(getString(ResourceIds.StringResources.STRING_SEARCH_NORESULT));
            }

            // On completion the header shows the final count, or "no result" when the adapter is
            // empty.
            if (data == SearchReader.SearchEvent.SEARCH_COMPLETED) {
                searchHelper.deleteObserver(this);
                progressBar.setVisibility(View.INVISIBLE);
                if (searchHelper.getAdapter().getCount() == 0) {
                    headerText.setText(getString(ResourceIds.StringResources.STRING_SEARCH_NORESULT));
                } else {
                    headerText.setText(String.format(getString(ResourceIds.StringResources.SEARCH_RESULTS_FOUND), searchHelper.getAdapter().getCount()));
                }
            }
            updateSearchResults();
        }
    }

    /**
     * Selections from the navigation drawer are ignored by this fragment.
     */
    @Override
    public void onItemSelected4(int id) {
    }

    /**
     * Sets the search query for performing the search.
     *
     * @param searchQuery the new search query
     */
    public void setSearchQuery(String searchQuery) {
        if (this.searchQuery == null || !this.searchQuery.equals(searchQuery)) {
            this.searchQuery = searchQuery;
        }
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    public void startSearch(String query) {
        if (searchHelper == null) {
            // When no helper is set yet, a current reader must be open; an existing helper is
            // moved to whatever reader is current now.
            searchHelper = ReaderMainActivity.getCurrentReader().getSearchHelper();
        } else {
            searchHelper.setReader(ReaderMainActivity.getCurrentReader());
        }
        // The observer is registered before find2 so events raised while searching reach update().
        searchHelper.addObserver(this);
        adapterPending = true;
        // Resets the helper and shows a zero-result header before the new search begins.
        setSearching(true);
        progressBar.setVisibility(View.VISIBLE);
        searchHelper.find2(query);
    }

    /**
     * Reset searching state of fragment.
     */
    public void setSearching(boolean searching) {
        ReaderBase currentReader = ReaderMainActivity.getCurrentReader();
        // The helper can be fetched here as well, so resetting works even before any search has
        // run; with no reader open the call does nothing.
        if (searchHelper == null && currentReader != null) {
            searchHelper = currentReader.getSearchHelper();
        }
        if (searchHelper == null) {
            return;
        }
        if (searching) {
            progressBar.setVisibility(View.VISIBLE);
            headerText.setText(String.format(getString(ResourceIds.StringResources.SEARCH_RESULTS_FOUND), 0));
            searchHelper.reset();
        } else {
            // Stopping clears the query and hides progress, then passes SEARCH_STOPPED on to the
            // helper.
            searchQuery = "";
            progressBar.setVisibility(View.GONE);
            headerText.setText(ResourceIds.StringResources.STRING_SEARCH_NORESULT);
            refreshNeeded = true;
            searchHelper.onSearchEvent(SearchReader.SearchEvent.SEARCH_STOPPED);
        }
        updateSearchResults();
    }

    /**
     * Check if search results exist.
     *
     * @return boolean - true if there are search results
     */
    public boolean hasSearchResults() {
        // False when there is no helper, the helper has no adapter, or the adapter is empty.
        return (searchHelper != null && searchHelper.getAdapter() != null && searchHelper.getAdapter().getCount() != 0);
    }
}
