/*
 * Presents one search entry as an observable list item, signalling changes through data-binding
 * property ids. Getters turn the entry, the status checker and the formatter's actions into text,
 * icons, opacity and button state. Actions are built lazily and cached until refresh clears them.
 * When the entry has a lending id and a media operation queue is given, a weakly registered
 * listener follows that lending's operations and keeps a loading counter and the progress value in
 * step with the queue. bindEntry reloads the entry from the search service and swaps in the
 * result, which triggers refresh and re-notifies the displayed fields.
 */
package de.lorbevex.ekz.onleihe.viewmodel;

import android.content.Context;
import android.databinding.BaseObservable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.backend.api.SearchService;
import de.lorbevex.ekz.onleihe.backend.request.EnrichedForwardLinkRequest;
import de.lorbevex.ekz.onleihe.backend.request.SearchRequest;
import de.lorbevex.ekz.onleihe.backend.response.SearchResponse;
import de.lorbevex.ekz.onleihe.model.ImageResources;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;
import de.lorbevex.ekz.onleihe.util.TaskRunner;
import de.lorbevex.ekz.onleihe.util.services.MediaOperationQueue;
import de.lorbevex.ekz.onleihe.view.CircleProgressView;

import java.lang.ref.WeakReference;
import java.util.Collections;

public class EntryViewModel extends BaseObservable
        implements SearchEntryViewModel {

    private static final String TAG = "n";
    /**
     * Shared empty result for entries that are not highlighted, so getActions never returns null.
     */
    private static final EntryAction[] EMPTY_ACTIONS = new EntryAction[0];
    MobileSearchEntry entry;
    final EntryListener listener;
    private final SearchEntryFormatter actionProvider;
    private final MediaOperationQueue lendingRegistry;
    /**
     * Built lazily by getActions; null means not yet computed, and refresh resets it to null.
     */
    private EntryAction[] actions;
    private Context mContext;
    private boolean movable;
    private boolean selected;
    private float progress = 0.0f;
    /**
     * Counts operations in flight for the entry's lending; the item is busy while this is above
     * zero.
     */
    private int loadingCount = 0;
    /**
     * True when the lending was queued but not yet running at construction. In that case
     * setLoading(true) has already counted it, so the first onStarted must not count it again.
     */
    private boolean queuedAtCreation = false;
    /**
     * Holds a strong reference to the listener that the queue holds only weakly, keeping it
     * reachable as long as this view model is.
     */
    private LendingProgressListener lendingListener = null;
    private CharSequence cachedAuthors;
    /**
     * Separates not-yet-computed from a computed null, so getDurationText asks the formatter at
     * most once.
     */
    private boolean authorsLoaded = false;
    private CharSequence cachedDetails;
    private boolean detailsLoaded = false;
    private final EntryStatus statusChecker;

    public EntryViewModel(Context context, MobileSearchEntry entry, EntryListener listener, SearchEntryFormatter actionProvider,
                          EntryStatus statusChecker, MediaOperationQueue lendingRegistry, boolean movable) {
        this.entry = entry;
        this.mContext = context;
        this.actionProvider = actionProvider;
        this.listener = listener;
        this.statusChecker = statusChecker;
        this.lendingRegistry = lendingRegistry;
        this.movable = movable;
        // Registration needs both a queue and a non-empty lending id; otherwise the item starts
        // idle with zero progress.
        if (this.lendingRegistry != null && entry.status != null && !TextUtils.isEmpty(entry.status.lendingId)) {
            boolean isWorking;
            Log.v(TAG, "Media registration called for lendingID: " + entry.status.lendingId + " and " + this.toString());
            lendingListener = new LendingProgressListener();
            lendingRegistry.addListener(entry.status.lendingId, new WeakReference<>(lendingListener));
            boolean running = lendingRegistry.isRunning(entry.status.lendingId);
            isWorking = running || lendingRegistry.isQueued(entry.status.lendingId);
            // Example: if the lending is queued but not running, isWorking and queuedAtCreation
            // are both true, so loadingCount becomes 1 now and stays 1 after onStarted. If it is
            // already running, the flag stays false.
            queuedAtCreation = !running && isWorking;
            setLoading(isWorking);
            if (isWorking) {
                // Progress is read only for an operation already in flight; an idle entry keeps 0.
                setProgress(lendingRegistry.progressOf(entry.status.lendingId));
            }
        }
    }

    @Override
    public void bindEntry(SearchService searchService, String cid, String lid) {
        // Asks for exactly this document: from 0, size 1, filtered by its document id, without
        // tabs or sort options.
        SearchRequest searchRequest = new SearchRequest();
        searchRequest.dids = Collections.singletonList(entry.documentId);
        searchRequest.from = 0;
        searchRequest.size = 1;
        searchRequest.returnTabs = false;
        searchRequest.sortOptions = false;
        searchRequest.cid = cid;
        searchRequest.lid = lid;
        searchRequest.lang = TaskRunner.getLanguageCode(mContext);
        // The request runs asynchronously and the result is applied only in the done callback, so
        // a failed request leaves the entry unchanged.
        TaskRunner.submit(SearchService.SearchEndpoints.search(searchService,
                        new EnrichedForwardLinkRequest<>(searchRequest)))
                .done((org.jdeferred.DoneCallback<SearchResponse>) this::applySearchResponse);
    }

    private void applySearchResponse(SearchResponse response) {
        // A response with no results, or whose first result is another document, is ignored so the
        // item never shows a different entry.
        if (response.results == null || response.results.isEmpty()
                || !response.results.get(0).documentId.equals(entry.documentId)) {
            return;
        }
        applyUpdatedEntry(response.results.get(0));
    }

    private void applyUpdatedEntry(MobileSearchEntry newEntry) {
        // Refresh runs after the swap, so the cleared actions are rebuilt from the new entry and
        // progress is re-read for its lending id.
        entry = newEntry;
        refresh();
        //mark as dirty (data binding property ids)
        notifyPropertyChanged(BR.title);
        notifyPropertyChanged(BR.subtitle);
        notifyPropertyChanged(BR.description);
        notifyPropertyChanged(BR.alpha);
        notifyPropertyChanged(BR.plusTitle);
        notifyPropertyChanged(BR.ratingAvailable);
        notifyPropertyChanged(BR.rating);
    }

    private EntryAction[] getActions() {
        if (actions == null) {
            // A missing formatter or an entry that is not highlighted yields no actions; only
            // highlighted entries get the formatter's badges.
            if (actionProvider == null || !actionProvider.isHighlighted(entry)) {
                actions = EMPTY_ACTIONS;
            } else {
                actions = actionProvider.getBadges(entry);
            }
        }
        return actions;
    }

    @Override
    public MobileSearchEntry getEntry() {
        return entry;
    }

    @Override
    public float getAlpha() {
        // Each condition halves the opacity independently: a deleted, overdue entry gives 1 × 0.5
        // × 0.5 = 0.25, and all four give 0.0625. Without a status checker the item stays fully
        // opaque.
        float alpha = 1f;
        if (statusChecker != null) {
            if (statusChecker.isDeleted(entry)) {
                alpha *= 0.5f;
            }
            if (statusChecker.isReturnedEarly(entry)) {
                alpha *= 0.5f;
            }
            if (statusChecker.isLentOverdue(entry)) {
                alpha *= 0.5f;
            }
            if (!statusChecker.isMediaVersionSupported(entry)) {
                alpha *= 0.5f;
            }
        }
        return alpha;
    }

    void setProgress(float progress) {
        // Notifies only on a real change, so repeated identical progress reports cause no
        // rebinding.
        if (this.progress != progress) {
            this.progress = progress;
            notifyPropertyChanged(BR.progress);
        }
    }

    /**
     * Synchronized so that concurrent read-modify-write updates of the counter do not interleave.
     * Decrementing stops at zero, so an extra false cannot drive the count negative.
     */
    synchronized void setLoading(boolean loading) {
        int c = loadingCount;
        if (loading) {
            c++;
        } else if (c > 0) {
            c--;
        }
        // The property change is raised only when the count actually moved; for example, false at
        // zero changes nothing.
        if (c != loadingCount) {
            loadingCount = c;
            notifyPropertyChanged(BR.loading);
        }
    }

    @Override
    public String getTitle() {
        // Strips every ¬ character from the title before display; the subtitle below does the
        // same.
        return entry.title.replace("¬", "");
    }

    @Override
    public String getSubtitle() {
        return entry.sub.replace("¬", "");
    }

    @Override
    public CharSequence getDescription() {
        return entry.description;
    }

    @Override
    public float getRating() {
        // The stored rating is scaled down by ten, so 45 becomes 4.5. A missing rating shows as 0,
        // and isRatingAvailable tells the two cases apart.
        if (entry.rating != null) return entry.rating / 10f;
        return 0f;
    }

    @Override
    public boolean isRatingAvailable() {
        return entry.rating != null;
    }

    private boolean hasAction(int index) {
        // Uses the cached array when present. Otherwise a non-highlighted entry answers false
        // without building the array, and a highlighted one builds and caches it.
        if (actions != null) return !(actions.length <= index);
        if (actionProvider == null || !actionProvider.isHighlighted(entry)) {
            return false;
        }
        return getActions().length > index;
    }

    @Override
    public boolean isActionAvailable() {
        return hasAction(0);
    }

    @Override
    public boolean isSecondaryButtonAvailable() {
        return hasAction(1);
    }

    /**
     * Returns null when the index is past the end of the actions. Together with getActionIcon this
     * drives the buttons: index 0 gives the primary button's text and icon, index 1 the
     * secondary button's.
     */
    private CharSequence getActionTitle(int position) {
        EntryAction[] actions = getActions();
        if (position >= actions.length) {
            return null;
        }
        return actions[position].getTitle();
    }

    private int getActionIcon(int position) {
        EntryAction[] actions = getActions();
        if (position >= actions.length) {
            // 0 stands for no icon when the index lies past the actions.
            return 0;
        }
        return actions[position].getIcon();
    }

    @Override
    public CharSequence getPrimaryButtonText() {
        return getActionTitle(0);
    }

    @Override
    public int getPrimaryButtonIcon() {
        return getActionIcon(0);
    }

    @Override
    public CharSequence getSecondaryButtonText() {
        return getActionTitle(1);
    }

    @Override
    public int getSecondaryButtonIcon() {
        return getActionIcon(1);
    }

    @Override
    public boolean isBusy() {
        return loadingCount > 0;
    }

    @Override
    public float getProgress() {
        return progress;
    }

    @Override
    public boolean isEndImageVisible() {
        return entry.status != null && entry.status.unlimited;
    }

    @Override
    public int getBadgeResId() {
        if (entry.type == null || entry.type.iconId == null) return 0;
        // Known icon ids map to their drawables; any other id, or a missing type or id, gives 0.
        switch (entry.type.iconId) {
            case "audio":
                return R.drawable.ic_eaudio;
            case "book":
                return R.drawable.ic_ebook;
            case "music":
                return R.drawable.ic_emusic;
            case "video":
                return R.drawable.ic_evideo;
            case "eLearning":
                return R.drawable.ic_elearning;
        }
        return 0;
    }

    @Override
    public CharSequence getAuthorText() {
        return entry.type == null ? null : entry.type.title;
    }

    @Override
    public CharSequence getDurationText() {
        // The formatter's title text is computed on the first call and cached, even when it is
        // null. With no formatter nothing is cached and null is returned.
        if (!authorsLoaded && actionProvider != null) {
            authorsLoaded = true;
            cachedAuthors = actionProvider.getTitleText(entry);
        }
        return cachedAuthors;
    }

    @Override
    public CharSequence getDateText() {
        if (!detailsLoaded && actionProvider != null) {
            detailsLoaded = true;
            cachedDetails = actionProvider.getSubtitleText(entry);
        }
        return cachedDetails;
    }

    @Override
    public ImageResources getImageResources() {
        return entry.cover;
    }

    private void performAction(int position, View view) {
        EntryAction[] actions = getActions();
        // A click on a button whose action no longer exists is ignored.
        if (position >= actions.length) {
            return;
        }
        actions[position].perform(entry, listener, view);
    }

    @Override
    public boolean isMovable() {
        return movable;
    }

    @Override
    public boolean isProgressCancelable() {
        if (entry.type == null || entry.type.iconId == null) return false;
        // Only audio and music entries offer a cancelable progress; any other or missing icon id
        // does not.
        switch (entry.type.iconId) {
            case "audio":
                return true;
            case "music":
                return true;
            default:
                return false;
        }
    }

    @Override
    public void setMovable(boolean movable) {
        // This writes the same flag that isMovable() returns.
        this.movable = movable;
        notifyPropertyChanged(BR.moveable);
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        if (this.selected == selected) {
            return;
        }
        this.selected = selected;
        notifyPropertyChanged(BR.selected);
    }

    @Override
    public void onItemClick(View view) {
        // Only a click on a cancelable progress circle acts, running the formatter's current badge
        // for the entry; other views are ignored.
        if (!(view instanceof CircleProgressView)) return;
        if (actionProvider == null || !((CircleProgressView) view).isCancelable()) return;
        actionProvider.getBadge(entry).perform(entry, listener, view);
    }

    @Override
    public void onActionClick(View view) {
        performAction(0, view);
    }

    @Override
    public void onMenuClick(View view) {
        performAction(1, view);
    }

    @Override
    public void onLongClick(final View view) {
        // Local copies pin the entry and formatter seen at long-click time, so menu items act on
        // that entry even if bindEntry swaps it before a choice is made.
        final MobileSearchEntry entry = this.entry;
        final SearchEntryFormatter actionProvider = this.actionProvider;
        if (actionProvider == null || !actionProvider.isHighlighted(entry)) {
            return;
        }
        final PopupMenu popup = new PopupMenu(view.getContext(), view);
        Menu menu = popup.getMenu();
        // The menu asks the formatter afresh instead of using the cached actions, listing all
        // badges in its order.
        for (final EntryAction action : actionProvider.getBadges(entry)) {
            menu.add(action.getTitle()).setOnMenuItemClickListener(
                    item -> onMenuItemSelected(action, entry, view, item));
        }
        popup.show();
    }

    private boolean onMenuItemSelected(EntryAction action, MobileSearchEntry entry, View view, MenuItem item) {
        // The action's boolean result goes back to the menu as whether the click was handled;
        // button clicks ignore it.
        return action.perform(entry, listener, view);
    }

    @Override
    public void refresh() {
        // Property ids are raised only if an action array was cached. Clearing it makes the next
        // getter rebuild the actions for the current entry.
        if (actions != null) {
            actions = null;
            // action-dependent data binding property ids
            notifyPropertyChanged(BR.actionAvailable);
            notifyPropertyChanged(BR.primaryActionIcon);
            notifyPropertyChanged(BR.primaryActionTitle);
            notifyPropertyChanged(BR.secondaryActionAvailable);
            notifyPropertyChanged(BR.secondaryActionIcon);
            notifyPropertyChanged(BR.secondaryActionTitle);
        }
        // Progress is re-read from the queue on every refresh, whether or not actions were cached.
        refreshProgress();
    }

    void refreshProgress() {
        // Needs a queue and a non-null lending id; otherwise progress stays as it is.
        if (lendingRegistry != null && entry.status != null && entry.status.lendingId != null) {
            setProgress(lendingRegistry.progressOf(entry.status.lendingId));
        }
    }

    /**
     * Forwards each callback to a delegate held weakly; once the delegate is collected, callbacks
     * are dropped silently instead of keeping it alive.
     */
    static class WeakEntryListener implements EntryListener {

        private final WeakReference<EntryListener> delegate;

        public WeakEntryListener(EntryListener delegate) {
            this.delegate = new WeakReference<>(delegate);
        }

        @Override
        public void onEntryUpdated(MobileSearchEntry entry) {
            EntryListener ref = delegate.get();
            if (ref == null) return;
            ref.onEntryUpdated(entry);
        }

        @Override
        public void onEntryRegistered(MobileSearchEntry entry) {
            EntryListener ref = delegate.get();
            if (ref == null) return;
            ref.onEntryRegistered(entry);
        }

        @Override
        public void onLoadStarted() {
            EntryListener ref = delegate.get();
            if (ref == null) return;
            ref.onLoadStarted();
        }

        @Override
        public void onLoadFinished() {
            EntryListener ref = delegate.get();
            if (ref == null) return;
            ref.onLoadFinished();
        }
    }

    public interface EntryAction {

        boolean perform(MobileSearchEntry entry, EntryListener listener, View view);

        int getIcon();

        CharSequence getTitle();
    }

    public interface EntryListener {

        void onLoadStarted();

        void onLoadFinished();

        void onEntryUpdated(MobileSearchEntry entry);

        void onEntryRegistered(MobileSearchEntry entry);
    }

    /**
     * onStarted is paired with onResult or onError, which keeps loadingCount balanced for each
     * operation.
     */
    private class LendingProgressListener implements MediaOperationQueue.OperationListener {

        @Override
        public void onStarted(MediaOperationQueue.MediaOperation<?> operation) {
            // An operation already counted at construction is not counted twice; any later start
            // raises the counter.
            if (queuedAtCreation) {
                queuedAtCreation = false;
            } else {
                setLoading(true);
            }
            refreshProgress();
        }

        @Override
        public <T> void onResult(MediaOperationQueue.MediaOperation<T> operation, T result) {
            setLoading(false);
            // A successful operation also reports the entry held at that moment to the listener.
            listener.onEntryRegistered(entry);
        }

        @Override
        public <T> void onError(MediaOperationQueue.MediaOperation<T> operation, Throwable error) {
            // A failure only lowers the counter; the listener is not told.
            setLoading(false);
        }

        @Override
        public void onProgress(float progress) {
            setProgress(progress);
        }

    }
}
