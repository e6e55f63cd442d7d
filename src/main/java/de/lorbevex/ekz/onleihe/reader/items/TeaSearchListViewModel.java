/*
 * Runs a full-text search over the book held by the TeaReader and keeps its hits as a flat list
 * for display. performSearch checks the query, clears earlier results and starts the book's
 * search. onSearchStatus reacts to the search events by switching the loading flag and placeholder
 * state and by adding each batch of partial results. Hits are grouped by chapter, and after every
 * batch the flat list is rebuilt: hits without a chapter come first, then each chapter's header
 * followed by its hits.
 */
package de.lorbevex.ekz.onleihe.reader.items;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.norveren.care_android_sdk.Care_Book;
import com.norveren.care_android_sdk.Care_Chapter;
import com.norveren.care_android_sdk.SearchResult;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.util.UiUtils;
import de.lorbevex.ekz.onleihe.viewmodel.LoadingViewModel;
import de.lorbevex.ekz.onleihe.placeholder.BasePlaceholder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TeaSearchListViewModel extends LoadingViewModel {

    public TeaReader getBookSource() {
        return bookSource;
    }

    private final TeaReader bookSource;
    private Context mContext;

    /**
     * Holds SearchResultItem and ChapterHeaderItem objects mixed together; rebuildItems
     * regenerates it from the two collections below.
     */
    private final ArrayList<Object> mItems = new ArrayList<>();
    /**
     * LinkedHashMap keeps chapters in the order their first hit arrived, which fixes the order of
     * header blocks in the list.
     */
    private final Map<Care_Chapter, List<SearchResultItem>> resultsByChapter = new LinkedHashMap<>();
    /**
     * Receives hits whose position or chapter is null.
     */
    private final List<SearchResultItem> ungroupedResults = new ArrayList<>();

    public ArrayList<Object> getItems() {
        return mItems;
    }

    public String getQueryString() {
        return queryString;
    }

    public boolean isResultFinished() {
        return resultFinished;
    }

    /**
     * Notifies listeners only when the value actually changes.
     */
    public void setResultFinished(boolean resultFinished) {
        if (this.resultFinished != resultFinished) {
            this.resultFinished = resultFinished;
            notifyPropertyChanged(BR.resultFinished);
        }
    }

    private String queryString;
    private boolean resultFinished;

    /**
     * Unlike setResultFinished, this notifies even when the value is unchanged.
     */
    public void setQueryString(String queryString) {
        this.queryString = queryString;
        notifyPropertyChanged(BR.queryString);
    }

    TeaSearchListViewModel(Context context, TeaReader bookSource) {
        super(context);
        this.mContext = context;
        this.bookSource = bookSource;
    }

    public void performSearch(View view) {
        UiUtils.hideKeyboard(mContext, view);
        // Queries shorter than three characters, for example "ab", or null show the too-short
        // placeholder, and no search is started.
        if (queryString != null && queryString.length() >= 3) {
            //do the search!

            Care_Book book = bookSource.getBook();
            // Without a book, the method does nothing: the old results stay and no placeholder is
            // set.
            if (book != null) {
                // All three collections are emptied before searchBook so the new query's hits are
                // not merged into the previous groups.
                mItems.clear();
                resultsByChapter.clear();
                ungroupedResults.clear();
                notifyPropertyChanged(BR.itemCount);
                book.searchBook(queryString);
            }
        } else {
            this.setState(new BasePlaceholder(0,
                    mContext.getText(R.string.placeholder_tea_reader_search_query_too_short_title),
                    mContext.getText(R.string.placeholder_tea_reader_search_query_too_short_subtitle),
                    null,
                    null));
        }
    }


    public void onSearchStatus(Care_Book.SearchEvent action, List<SearchResult> searchResults) {
        switch (action) {
            case SEARCH_PROCESS_STARTING:
                Log.d(TeaSearchListViewModel.class.getSimpleName(), "SEARCH_PROCESS_STARTING");
                this.setLoading(true);
                this.setState(new BasePlaceholder(0,
                        mContext.getText(R.string.placeholder_tea_reader_search_inprogress_title),
                        mContext.getText(R.string.placeholder_tea_reader_search_inprogress_subtitle),
                        null,
                        null));
                break;
            case SEARCH_PROCESS_PARTIAL_DATA:
                Log.d(TeaSearchListViewModel.class.getSimpleName(), "SEARCH_PROCESS_PARTIAL_DATA");
                // Clears the in-progress placeholder once hits start arriving.
                this.resetState();
                this.addResults(searchResults);
                Log.d(TeaSearchListViewModel.class.getSimpleName(), "list.Size = " + searchResults.size());
                break;
            case SEARCH_PROCESS_ENDED:
                Log.d(TeaSearchListViewModel.class.getSimpleName(), "SEARCH_PROCESS_ENDED");
                this.setLoading(false);
                // An empty list at the end shows the no-results placeholder; otherwise any
                // placeholder is removed.
                if (mItems.size() == 0) {
                    this.setState(new BasePlaceholder(0,
                            mContext.getText(R.string.placeholder_empty_search_results_title),
                            mContext.getText(R.string.placeholder_tea_reader_empty_search_results_subtitle),
                            null,
                            null));
                } else {
                    this.resetState();
                }
                Log.d(TeaSearchListViewModel.class.getSimpleName(), "list.Size = " + searchResults.size());
                break;
            // Handled like a normal end: results received before the cancel stay visible.
            case SEARCH_PROCESS_CANCELED:
                Log.d(TeaSearchListViewModel.class.getSimpleName(), "SEARCH_PROCESS_CANCELED");
                this.setLoading(false);
                if (mItems.size() == 0) {
                    this.setState(new BasePlaceholder(0,
                            mContext.getText(R.string.placeholder_empty_search_results_title),
                            mContext.getText(R.string.placeholder_tea_reader_empty_search_results_subtitle),
                            null,
                            null));
                } else {
                    this.resetState();
                }
                break;
            default:
                break;

        }
    }

    private void addResults(List<SearchResult> searchResults) {
        // An empty or null batch skips the rebuild and the itemCount notification.
        if (searchResults == null || searchResults.size() == 0)
            return;

        for (SearchResult result : searchResults) {
            SearchResultItem model = new SearchResultItem(mContext, bookSource, result, queryString);
            model.start();
            // Hits whose chapter was already seen are appended to that chapter's list; the first
            // hit of a new chapter creates its list.
            if (result.position != null && result.position.getChapter() != null) {
                if (!resultsByChapter.containsKey(result.position.getChapter())) {
                    List<SearchResultItem> chapterResults =
                            new ArrayList<>();
                    chapterResults.add(model);
                    resultsByChapter.put(result.position.getChapter(), chapterResults);
                } else {
                    resultsByChapter.get(result.position.getChapter()).add(model);
                }
            } else {
                ungroupedResults.add(model);
            }

        }
        this.rebuildItems();
        notifyPropertyChanged(BR.itemCount);
    }

    /**
     * Example: a first batch with A (chapter 1), B (no chapter) and C (chapter 2), then a second
     * batch with D (chapter 1), gives B, header 1, A, D, header 2, C.
     */
    private void rebuildItems() {
        mItems.clear();
        mItems.addAll(ungroupedResults);
        for (Care_Chapter chapter : resultsByChapter.keySet()) {
            mItems.add(new ChapterHeaderItem(mContext, chapter.name));
            mItems.addAll(resultsByChapter.get(chapter));
        }
    }

    /**
     * Only the Done and Search IME actions start a search, and returning true marks the event as
     * handled; any other action returns false.
     */
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH) {
            this.performSearch(v);
            return true;
        }
        return false;
    }

    public void cancelSearch() {
        Care_Book book = bookSource.getBook();
        if (book != null) {
            book.cancelSearch();
        }
    }

    public void endSearch() {
        Care_Book book = bookSource.getBook();
        if (book != null) {
            // The book's endSearch is called only when there are hits, but the list is cleared in
            // every case.
            if (mItems.size() > 0) {
                book.endSearch();
            }
        }

        clearItems();
    }

    /**
     * Only the flat list is emptied; the chapter groups and ungrouped hits stay until the next
     * performSearch clears them.
     */
    private void clearItems() {
        mItems.clear();
        notifyPropertyChanged(BR.itemCount);
    }
}
