/*
 * Drives a search suggestion list. Typed text is cleaned, debounced and sent to an auto-suggestion
 * service for the library stored in preferences. The response becomes grouped, clickable
 * suggestion items plus one pending "show all" entry. Every text change goes through
 * updateSearchText, which cancels the running request and then either schedules loadSuggestions on
 * the throttler or calls it at once. A chosen entry goes through showEntry, which records its text
 * in the search history and hands its link to a weakly held click listener. The nested item
 * classes call back into the owning view model for tracking, text updates and selection.
 */
package de.lorbevex.ekz.onleihe.viewmodel;

import android.content.Context;
import android.databinding.BaseObservable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.backend.api.AutoSuggestionService;
import de.lorbevex.ekz.onleihe.backend.request.AutoSuggestionRequest;
import de.lorbevex.ekz.onleihe.backend.response.AutoSuggestionResponse;
import de.lorbevex.ekz.onleihe.model.AutoSuggestionGroup;
import de.lorbevex.ekz.onleihe.model.ForwardLink;
import de.lorbevex.ekz.onleihe.model.Suggestions;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.model.local.SearchHistory;
import de.lorbevex.ekz.onleihe.util.CollectionUtils;
import de.lorbevex.ekz.onleihe.util.ErrorHelper;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;
import de.lorbevex.ekz.onleihe.util.TaskRunner;
import de.lorbevex.ekz.onleihe.util.Throttler;
import de.lorbevex.ekz.onleihe.util.async.CancelToken;
import de.lorbevex.ekz.onleihe.util.async.Cancelable;
import de.lorbevex.ekz.onleihe.util.prefs.TrackingEvent;
import de.lorbevex.ekz.onleihe.placeholder.ErrorPlaceholder;
import de.lorbevex.ekz.onleihe.placeholder.NoLibraryPlaceholder;
import de.lorbevex.ekz.onleihe.placeholder.NotLoggedInPlaceholder;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class SearchSuggestionsViewModel extends LoadingViewModel {

    /** The default size. */
    private static final Integer DEFAULT_SIZE = 5;

    /**
     * Null while no library is stored. In that case loadSuggestions does nothing and the state
     * shows a NoLibraryPlaceholder.
     */
    private CurrentLibrary currentLibrary;
    private final PreferenceStore mStorageUtil;
    private final Throttler<SearchSuggestionsViewModel> debouncer;
    private final SearchHistory searchHistory;
    private WeakReference<SuggestionClickListener> listener;
    private final AutoSuggestionService suggestionService;
    /**
     * Starts as an empty string, so a first setSearchText("") is ignored. It becomes null when
     * restoreState reads a missing key.
     */
    private String searchText = "";
    private List<SuggestionGroupItem> groups = Collections.emptyList();
    private List<HistoryItem> history = Collections.emptyList();
    /**
     * Cancelable for the request in flight, or null when none is running. Each new load cancels
     * the previous one first, so at most one is kept.
     */
    private Cancelable loadingTask;
    private SuggestionEntry pendingEntry;
    /**
     * Set when a search is submitted before a pending entry exists, so the next applied response
     * opens its entry at once. applySuggestions clears the flag whether or not that response had
     * an "all" link.
     */
    private boolean showPendingEntry;

    public SearchSuggestionsViewModel(Context context, PreferenceStore storageUtil,
                                      AutoSuggestionService suggestionService,
                                      SearchHistory searchHistory) {
        this(context, storageUtil, suggestionService, searchHistory, 300L);
    }

    /**
     * Instantiates a new auto suggestions view model.
     */
    public SearchSuggestionsViewModel(Context context, PreferenceStore storageUtil,
                                      AutoSuggestionService suggestionService,
                                      SearchHistory searchHistory, long delayMillis) {
        super(context.getApplicationContext());
        this.mStorageUtil = storageUtil;
        this.suggestionService = suggestionService;
        this.searchHistory = searchHistory;
        debouncer = new Throttler<>(SearchSuggestionsViewModel.this, delayMillis,
                TimeUnit.MILLISECONDS,
                SearchSuggestionsViewModel::loadSuggestions);
        loadHistory();
        mStorageUtil.registerListener("currentLibrary", key -> updateLibrary());
        updateLibrary();
        start();
    }

    /**
     * Runs only from the constructor, so entries that showEntry adds later do not appear in this
     * list.
     */
    private void loadHistory() {
        history = CollectionUtils.mapList(searchHistory.getEntries(),
                SearchSuggestionsViewModel.this::createHistoryItem);
        notifyPropertyChanged(BR.historyItems);
    }

    private HistoryItem createHistoryItem(String s) {
        return new HistoryItem(SearchSuggestionsViewModel.this, s);
    }

    private void updateLibrary() {
        currentLibrary = mStorageUtil.getObject("currentLibrary", CurrentLibrary.class);
        // A missing library replaces the suggestions with a placeholder. When a library appears
        // after that placeholder, the state is reset and suggestions load for the current text.
        // Switching from one stored library to another only replaces the field and does not
        // reload.
        if (currentLibrary == null) {
            setState(new NoLibraryPlaceholder(mContext));
        } else if (getState() instanceof NoLibraryPlaceholder) {
            resetState();
            loadSuggestions();
        }
    }

    /**
     * Gets the search text.
     *
     * @return the search text
     */
    public String getSearchText() {
        return searchText;
    }

    /**
     * Sets the search text.
     *
     * @param searchText the new search text
     */
    public void setSearchText(String searchText) {
        updateSearchText(searchText, true);
    }

    public void updateSearchText(String searchText, boolean debounce) {
        // Equal text, including two nulls, is a no-op, so a repeated notification from the field
        // neither cancels nor restarts a load. The comparison uses the input before ¬ is removed.
        if (TextUtils.equals(searchText, this.searchText)) {
            return;
        }
        // A pending entry belongs to the old text, so both the entry and the request to show it
        // are dropped.
        this.showPendingEntry = false;
        this.pendingEntry = null;
        this.searchText = (searchText == null ? null : searchText.replace("¬", ""));
        notifyPropertyChanged(BR.searchText);
        cancelLoading();
        // Typing goes through the throttler. Restores and suggestion fills pass false, which
        // cancels the throttler and loads at once.
        if (debounce) {
            debouncer.schedule();
        } else {
            debouncer.cancel();
            loadSuggestions();
        }
    }

    public List<SuggestionGroupItem> getGroups() {
        return groups;
    }

    private void setGroups(List<SuggestionGroupItem> items) {
        this.groups = items;
        notifyPropertyChanged(BR.suggestions);
    }

    public List<HistoryItem> getHistory() {
        return history;
    }

    private void cancelLoading() {
        if (loadingTask != null) {
            loadingTask.cancel();
            loadingTask = null;
        }
    }

    /**
     * Load suggestions.
     */
    private void loadSuggestions() {
        if (currentLibrary == null) {
            return;
        }
        cancelLoading();
        loadingTask = CancelToken.createCancelable();
        // The text is captured here so that the group titles and the pending entry use the text
        // this request was built for, even if searchText changes before the response arrives.
        String text = searchText;
        AutoSuggestionRequest suggestionRequest = new AutoSuggestionRequest();
        // Only the query is trimmed; searchText and the captured text keep their surrounding
        // whitespace.
        suggestionRequest.query = (text == null ? null : text.trim());
        suggestionRequest.cid = currentLibrary.cid;
        suggestionRequest.lid = currentLibrary.lid;
        suggestionRequest.lang = TaskRunner.getLanguageCode(mContext);
        suggestionRequest.size = DEFAULT_SIZE;
        resetState();
        setLoading(true);
        TaskRunner.submitOn(suggestionService.suggest(suggestionRequest), loadingTask.getToken())
                .done((org.jdeferred.DoneCallback<AutoSuggestionResponse>) suggestions -> onSuggestionsLoaded(text, suggestions))
                .fail((org.jdeferred.FailCallback<Throwable>) SearchSuggestionsViewModel.this::onSuggestionsError)
                .always(SearchSuggestionsViewModel.this::onRequestFinished);
    }

    private void onSuggestionsLoaded(String text, AutoSuggestionResponse suggestions) {
        applySuggestions(text, suggestions);
    }

    private void onSuggestionsError(Throwable err) {
        if (ErrorHelper.isServiceError(err)) {
            return;
        }
        if (ErrorHelper.isAuthError(err)) {
            // Auth failures show a login placeholder. Other failures show an error placeholder
            // whose retry loads again for the current searchText. showPendingEntry is not cleared
            // on failure, so a retry that succeeds still opens a submitted search.
            setState(new NotLoggedInPlaceholder(mContext, 1));
        } else {
            setState(new ErrorPlaceholder(mContext, err, SearchSuggestionsViewModel.this::onRetryClicked));
        }
    }

    private void onRetryClicked(View v) {
        loadSuggestions();
    }

    private void onRequestFinished(org.jdeferred.Promise.State state, AutoSuggestionResponse response, Throwable err) {
        setLoading(false);
    }

    /**
     * Apply suggestions.
     *
     * @param response the response
     */
    private void applySuggestions(String text, AutoSuggestionResponse response) {
        setGroups(response.groups == null ?
                Collections.<SuggestionGroupItem>emptyList() :
                buildGroups(text, response.groups));
        // When all is missing, pendingEntry keeps its earlier value, which updateSearchText has
        // already cleared if the text changed.
        if (response.all != null) {
            pendingEntry = new SearchLinkEntry(response.all, text);
            if (showPendingEntry) {
                showEntry(pendingEntry);
            }
        }
        showPendingEntry = false;
    }

    /**
     * Builds the groups.
     *
     * @param response the response
     * @return the list
     */
    private List<SuggestionGroupItem> buildGroups(String text, List<AutoSuggestionGroup> response) {
        // Expands the template in two steps. Here ^1 becomes the search text and ^2 becomes a
        // literal ^1, which getExpandedTitle later fills with each group's title. For example, a
        // template "^2 for ^1" with the text "cat" becomes "^1 for cat", and a group titled
        // "eBooks" then reads "eBooks for cat".
        CharSequence allTemplate = TextUtils.expandTemplate(
                mContext.getText(R.string.search_suggestion_group_all_template), text, "^1");
        return CollectionUtils.mapList(response, group -> createGroupItem(allTemplate, text, group));
    }

    private SuggestionGroupItem createGroupItem(CharSequence allTemplate, String text, AutoSuggestionGroup group) {
        return new SuggestionGroupItem(SearchSuggestionsViewModel.this, allTemplate, text, group);
    }

    public void setListener(SuggestionClickListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    /**
     * If the listener is gone, nothing happens: no history entry is written and no link is opened.
     * Otherwise ¬ is removed, text that is not blank is stored, and then the link is handed over.
     * The link may be null for a group that has no all link.
     */
    private void showEntry(SuggestionEntry entry) {
        SuggestionClickListener handler = (listener == null ? null : listener.get());
        if (handler != null) {
            String searchText = entry.getSearchText();
            if (searchText != null) {
                searchText = searchText.replace("¬", "");
            }
            if (searchText != null && TextUtils.getTrimmedLength(searchText) > 0) {
                searchHistory.add(searchText);
            }
            handler.onSuggestionSelected(entry.getLink());
        }
    }

    @Override
    public void saveState(Bundle outState) {
        outState.putString("searchText", searchText);
    }

    @Override
    public void restoreState(Bundle state) {
        // Loads without debounce. If the restored text equals the current text, nothing is
        // reloaded.
        updateSearchText(state.getString("searchText"), false);
    }

    /**
     * There are three cases. A ready pending entry opens at once. With no load running, the flag
     * is set and a new load starts whose response opens its entry. With a load in progress, only
     * the flag is set, so that load opens its entry when applied. If the response that clears the
     * flag has no all link, the submission is dropped.
     */
    public void submitPendingSearch() {
        if (pendingEntry != null) {
            showEntry(pendingEntry);
        } else if (!isBusy()) {
            showPendingEntry = true;
            loadSuggestions();
        } else {
            showPendingEntry = true;
        }
    }

    @Override
    public TrackingEvent createStartEvent() {
        return new TrackingEvent(TrackingEvent.EventType.SHOW_SEARCH);
    }

    private interface SuggestionEntry {

        ForwardLink getLink();

        String getSearchText();
    }

    public static final class HistoryItem extends BaseObservable {

        private final SearchSuggestionsViewModel owner;

        public CharSequence getText() {
            return mText;
        }

        private String mText;

        public HistoryItem(SearchSuggestionsViewModel owner, String text) {
            this.owner = owner;
            this.mText = text;
        }

        public void onHistoryClicked(View v) {
            // The first tap copies the entry into the field with debounce. A second tap, once the
            // text matches, records a tracking event and submits the search.
            if (TextUtils.equals(mText, owner.getSearchText())) {
                owner.getDispatcher().onEvent(new TrackingEvent(
                        TrackingEvent.EventType.SELECT_SEARCH_SUGGESTION,
                        TrackingEvent.EventParameter.SEARCH_QUERY,
                        mText));
                owner.submitPendingSearch();
            } else {
                owner.setSearchText(mText);
            }
        }
    }

    public static final class SuggestionGroupItem extends BaseObservable implements SuggestionEntry {

        private List<SuggestionItem> mItems;
        private final CharSequence allTemplate;
        private final AutoSuggestionGroup group;
        private CharSequence expandedTitle;
        private final String searchText;
        private final SearchSuggestionsViewModel owner;

        public CharSequence getTitle() {
            return group.title;
        }

        public List<SuggestionItem> getItems() {
            // Items are built on first access and cached; a group without suggestions yields an
            // empty list.
            if (mItems == null) {
                mItems = (group.suggestions == null ?
                        Collections.<SuggestionItem>emptyList() :
                        CollectionUtils.mapList(group.suggestions,
                                SuggestionGroupItem.this::createItem));
            }
            return mItems;
        }

        private SuggestionItem createItem(Suggestions suggestions) {
            return new SuggestionItem(owner, suggestions);
        }

        public CharSequence getExpandedTitle() {
            // Only groups with an all link get an expanded title. For the others null is returned
            // and the check repeats on each call.
            if ((expandedTitle == null) && (group.all != null)) {
                expandedTitle = TextUtils.expandTemplate(allTemplate, group.title);
            }
            return expandedTitle;
        }

        public void onGroupClicked(View v) {
            // Tracks the typed search text, not the group title, and showEntry records that same
            // text in the history.
            owner.getDispatcher().onEvent(new TrackingEvent(
                    TrackingEvent.EventType.SELECT_SEARCH_SUGGESTION,
                    TrackingEvent.EventParameter.SEARCH_QUERY,
                    searchText));
            owner.showEntry(this);
        }

        @Override
        public ForwardLink getLink() {
            return group.all;
        }

        @Override
        public String getSearchText() {
            return searchText;
        }

        public SuggestionGroupItem(SearchSuggestionsViewModel owner, CharSequence allTemplate,
                                   String text, AutoSuggestionGroup group) {
            this.owner = owner;
            this.allTemplate = allTemplate;
            this.group = group;
            this.searchText = text;
        }
    }

    public static final class SuggestionItem extends BaseObservable implements SuggestionEntry {

        private final Suggestions suggestion;
        private final SearchSuggestionsViewModel owner;

        public CharSequence getText() {
            // ¬ is removed for display only. Tracking and getSearchText use the raw title, and
            // showEntry strips ¬ again before it writes the history.
            return (suggestion.title == null ? null : suggestion.title.replace("¬", ""));
        }

        public void onItemClicked(View v) {
            owner.getDispatcher().onEvent(new TrackingEvent(
                    TrackingEvent.EventType.SELECT_SEARCH_SUGGESTION,
                    TrackingEvent.EventParameter.SEARCH_QUERY,
                    suggestion.title));
            owner.showEntry(this);
        }

        public void onItemFilled(View v) {
            // Fills the field with this title and loads suggestions for it at once;
            // updateSearchText removes ¬ before storing it.
            owner.updateSearchText(suggestion.title, false);
        }

        @Override
        public ForwardLink getLink() {
            return suggestion.url;
        }

        @Override
        public String getSearchText() {
            return suggestion.title;
        }

        public SuggestionItem(SearchSuggestionsViewModel owner, Suggestions suggestion) {
            this.owner = owner;
            this.suggestion = suggestion;
        }
    }

    /**
     * Pairs the response's all link with the text its request was built for. submitPendingSearch
     * opens this entry.
     */
    private static class SearchLinkEntry implements SuggestionEntry {

        private final ForwardLink link;
        private final String mText;

        @Override
        public ForwardLink getLink() {
            return link;
        }

        @Override
        public String getSearchText() {
            return mText;
        }

        public SearchLinkEntry(ForwardLink link, String text) {
            this.link = link;
            this.mText = text;
        }

    }

    public interface SuggestionClickListener {

        void onSuggestionSelected(ForwardLink link);
    }
}
