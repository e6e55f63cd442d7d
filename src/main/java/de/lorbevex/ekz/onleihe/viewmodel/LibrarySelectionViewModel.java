/*
 * Lists libraries to choose from. It loads them from the library service on start, then filters
 * them on a background thread by the words in filterText and sorts them by title. It groups them
 * under first-letter section headers and publishes a flat list of SectionHeader and LibraryItem
 * objects with a letter-to-position index for fast scrolling. Each load or filter run replaces the
 * task field, and a filter result is only shown if its task is still the current one. Selecting a
 * library either keeps the current one or loads its theme first, then stores it as pending or
 * switches to it and signals the UI through done and libraryChanged.
 */
package de.lorbevex.ekz.onleihe.viewmodel;

import android.content.Context;
import android.databinding.Observable;
import android.databinding.ObservableBoolean;
import android.databinding.ObservableField;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.backend.api.LibraryService;
import de.lorbevex.ekz.onleihe.backend.response.LibraryResponse;
import de.lorbevex.ekz.onleihe.binding.WeakPropertyChangedCallback;
import de.lorbevex.ekz.onleihe.model.Library;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.util.CurrentLibraryManager;
import de.lorbevex.ekz.onleihe.util.ErrorHelper;
import de.lorbevex.ekz.onleihe.util.TaskRunner;
import de.lorbevex.ekz.onleihe.util.async.CancelToken;
import de.lorbevex.ekz.onleihe.util.async.Cancelable;
import de.lorbevex.ekz.onleihe.util.async.CancelledException;
import de.lorbevex.ekz.onleihe.util.prefs.TrackingEvent;
import de.lorbevex.ekz.onleihe.placeholder.ErrorPlaceholder;
import de.lorbevex.ekz.onleihe.placeholder.SearchEmptyPlaceholder;

import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class LibrarySelectionViewModel extends LoadingViewModel {
    private final CurrentLibraryManager libraryStore;
    private final LibraryService libraryService;
    private final ThemeViewModel libraryPersister;
    public ObservableField<String> filterText = new ObservableField<>();
    public ObservableBoolean libraryChanged = new ObservableBoolean();
    public ObservableBoolean done = new ObservableBoolean();
    public ObservableBoolean librariesLoaded = new ObservableBoolean();
    private ArrayList<Library> libraries = new ArrayList<>();
    /**
     * Mixed list of SectionHeader and LibraryItem objects in display order; it is replaced as a
     * whole by each finished filter run.
     */
    private List<Object> displayItems = Collections.emptyList();
    /**
     * Maps a section letter to the list position of its header.
     */
    private HashMap<String, Integer> sectionIndex;
    private String[] sectionTitles;
    /**
     * Token of the latest load or filter run; applyFilter compares it by identity to drop results
     * of older runs.
     */
    private Cancelable task;
    /**
     * When true, a selection is stored as pending instead of switched to; selectLibrary forces it
     * to false when there is no current library.
     */
    private boolean rememberLibrary;

    public LibrarySelectionViewModel(Context ctx, CurrentLibraryManager libraryStore, LibraryService libraryService, ThemeViewModel libraryUpdater, boolean rememberLibraryChange) {
        super(ctx);
        this.libraryStore = libraryStore;
        this.libraryService = libraryService;
        this.libraryPersister = libraryUpdater;
        // The callback is held weakly through WeakPropertyChangedCallback, and every change of the
        // filter text starts a new filter run.
        filterText.addOnPropertyChangedCallback(new WeakPropertyChangedCallback<>(this, LibrarySelectionViewModel::onFilterChanged));
        rememberLibrary = rememberLibraryChange;
    }

    private static void onFilterChanged(LibrarySelectionViewModel src, Observable sender, int prop) {
        src.applyFilter();
    }

    @Override
    public void start() {
        super.start();
        setLoading(true);
        resetState();
        task = CancelToken.createCancelable();
        // The list is cleared before loading so a retry through onRetry does not add the libraries
        // a second time.
        libraries.clear();
        TaskRunner.submitOn(
                libraryService.getLibraries(TaskRunner.getLanguageCode(mContext), null),
                task.getToken())
                .done(this::onLibrariesLoaded)
                .fail(this::onLibrariesError);
    }

    private void onLibrariesLoaded(LibraryResponse response) {
        this.libraries.addAll(response.libs);
        // Loading stays set here; applyFilter keeps it on until the index is ready.
        librariesLoaded.set(true);
        applyFilter();
    }

    private void onLibrariesError(Throwable ex) {
        setLoading(false);
        // For a service error, loading is cleared but no error placeholder is shown.
        if (ErrorHelper.isServiceError(ex)) return;
        setState(new ErrorPlaceholder(mContext, ex, this::onRetry));
    }

    private void onRetry(View v) {
        start();
    }

    @Override
    public void pause() {
        super.pause();
        // Only cancels while busy, so a finished run's token is kept.
        if (isBusy()) {
            cancel();
        }
    }

    public void cancel() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    @Override
    public void restoreState(Bundle outState) {
        // Writes the filter text into the given bundle under "filterText".
        outState.putString("filterText", filterText.get());
    }

    @Override
    public void saveState(Bundle savedInstanceState) {
        // Reads the filter text back from the bundle; setting it fires the change callback and so
        // re-filters.
        filterText.set(savedInstanceState.getString("filterText"));
    }

    public List<Object> getDisplayItems() {
        return displayItems;
    }

    public String[] getSectionTitles() {
        return sectionTitles;
    }

    public int getPositionForSection(int section) {
        // Any section past the last one maps to the last list item. With an empty list and no
        // sections, section 0 gives -1.
        if (section >= sectionTitles.length) {
            return displayItems.size() - 1;
        }
        return sectionIndex.get(sectionTitles[section]);
    }

    public int getSectionForPosition(int position) {
        int section = 0;
        // With index {A:0, B:3, C:7}, position 4 stops at C (7 > 4) and returns 1, while position
        // 9 runs off the end and returns 2. The first header always sits at 0, so a position of 0
        // or more never gives -1.
        for (int i = 0; i < sectionTitles.length; i++) {
            if (sectionIndex.get(sectionTitles[i]) > position) {
                return i - 1;
            }
            section = i;
        }
        return section;

    }

    public void clearFilter() {
        filterText.set("");
        // The explicit call runs the filter even if set raises no change callback; if both run,
        // only the later result is shown because each replaces task.
        applyFilter();
    }

    /**
     * The filter works on a copy of the libraries and text taken here and checks the token created
     * here; only the result of the latest run is shown.
     */
    private void applyFilter() {
        setLoading(true);
        resetState();
        task = CancelToken.createCancelable();
        final Cancelable filterTask = task;
        final List<Library> snapshot = new ArrayList<>(libraries);
        final String text = filterText.get();
        // The done callback runs on the main thread through AndroidDeferredManager. A cancelled
        // run has no fail handler and just shows nothing.
        new org.jdeferred.android.AndroidDeferredManager().when(() -> filterAndSort(snapshot, text, filterTask.getToken())).done((LibraryIndex idx) -> {
            if (task == filterTask) {
                onIndexReady(idx);
            }
        });
    }

    private void onIndexReady(LibraryIndex idx) {
        setLoading(false);
        displayItems = idx.items;
        sectionIndex = idx.index;
        sectionTitles = idx.titles;
        // An empty result shows the search-empty placeholder, but listItems is still notified so
        // the list clears.
        if (displayItems.isEmpty()) {
            setState(new SearchEmptyPlaceholder(mContext, null, null, null, false));
        }
        notifyPropertyChanged(BR.listItems);
    }

    public void selectLibrary(int index) {
        // Out-of-range indexes and SectionHeader rows are ignored.
        if (index < 0 || index >= displayItems.size()) {
            return;
        }
        final Object item = displayItems.get(index);
        if (item instanceof LibraryItem) {
            final Library library = ((LibraryItem) item).library;
            setLoading(true);
            CurrentLibrary currentLibrary = libraryStore.getCurrentLibrary();
            // Without a current library the first selection always switches, and remember stays
            // off for later selections too.
            this.rememberLibrary = currentLibrary != null && this.rememberLibrary;
            // The same library is recognised by equal lid and cid. It skips the theme load and
            // only stores it as pending if remembered.
            if (currentLibrary == null || !(library.lid.equals(currentLibrary.lid) && library.cid.equals(currentLibrary.cid))) {
                if (currentLibrary == null) {
                    currentLibrary = new CurrentLibrary();
                }
                currentLibrary.cid = library.cid;
                currentLibrary.lid = library.lid;
                currentLibrary.status = library.status;
                currentLibrary.title = library.title;
                // Colors are cleared so the theme load fills them for the new library.
                currentLibrary.colors.clear();
                final CurrentLibrary finalCurrentLibrary = currentLibrary;
                // The callback is used for both success and failure, so done is always set once
                // the theme load ends.
                libraryPersister.loadTheme(finalCurrentLibrary, false).always(
                        (s, b, ex) -> this.onLibrarySaved(finalCurrentLibrary, s, b, ex));
            } else {
                if (rememberLibrary) {
                    libraryStore.setPendingLibrary(currentLibrary);
                }
                done.set(true);
            }
        }
    }

    private void onLibrarySaved(final CurrentLibrary selectedLibrary, org.jdeferred.Promise.State state, CurrentLibrary updatedLibrary, Throwable ex) {
        if (rememberLibrary) {
            // Uses the library returned by the theme load when there is one, otherwise the
            // selected library as filled in above.
            libraryStore.setPendingLibrary(updatedLibrary != null ? updatedLibrary : selectedLibrary);
        } else {
            libraryStore.switchLibrary(updatedLibrary != null ? updatedLibrary : selectedLibrary);
            this.libraryChanged.set(true);
        }
        done.set(true);
    }

    private LibraryIndex filterAndSort(List<Library> libraries, String filterText, CancelToken cancelToken) throws CancelledException {
        List<Object> items = new ArrayList<>();
        List<LibraryItem> librariesItems = new ArrayList<>();
        final int count = libraries.size();
        // Splits the lowercased text on single spaces, and every part must occur in the lowercased
        // title. For "bonn cen", "Bonn (Central)" matches. An empty or null filter matches all
        // libraries.
        String[] filter = filterText != null ? TextUtils.split(filterText.toLowerCase(), " ") : new String[0];
        for (int index = 0; index < count; index++) {
            if (cancelToken.isCancelled()) throw new CancelledException();
            // This separator flag is based on the unfiltered position and is dropped; the second
            // pass rebuilds each item.
            LibraryItem item = new LibraryItem(libraries.get(index), index < (count - 1));
            boolean search_match = true;
            for (String f : filter) {
                if (!item.title.toLowerCase().contains(f)) {
                    search_match = false;
                    break;
                }
            }
            if (search_match) {
                librariesItems.add(item);
            }
        }
        Collator collator = Collator.getInstance();
        // SECONDARY strength ignores case differences but still orders by accents.
        collator.setStrength(Collator.SECONDARY);
        Collections.sort(librariesItems, (LibraryItem lhs, LibraryItem rhs) -> compareTitles(collator, lhs, rhs));
        LinkedHashMap<String, Integer> idx = new LinkedHashMap<>();
        for (int i = 0; i < librariesItems.size(); i++) {
            // Every item gets a separator except the last one of the filtered list.
            LibraryItem item = new LibraryItem(librariesItems.get(i).library, i < (librariesItems.size() - 1));
            // NFD splits an accented letter such as "Ä" into "A" plus a combining mark, so the
            // title files under "A".
            String firstLetter = Normalizer.normalize(item.title.substring(0, 1), Normalizer.Form.NFD).substring(0, 1).toUpperCase();
            // The list is already sorted, so each letter header is added once, before that
            // letter's first item.
            if (!idx.containsKey(firstLetter)) {
                idx.put(firstLetter, items.size());
                items.add(new SectionHeader(firstLetter));
            }
            items.add(item);
        }
        // The titles array follows the map's insertion order, which matches the header order in
        // the list.
        return new LibraryIndex(items, idx, idx.keySet().toArray(new String[idx.size()]));
    }

    private static int compareTitles(Collator collator, LibraryItem lhs, LibraryItem rhs) {
        return collator.compare(lhs.title, rhs.title);
    }

    @Override
    public TrackingEvent createStartEvent() {
        return new TrackingEvent(TrackingEvent.EventType.SHOW_LIBRARIES);
    }

    /**
     * Result of one filter run, handed from the background thread to onIndexReady.
     */
    private static class LibraryIndex {
        private final List<Object> items;
        private final LinkedHashMap<String, Integer> index;
        private final String[] titles;

        private LibraryIndex(List<Object> items, LinkedHashMap<String, Integer> index, String[] titles) {
            this.items = items;
            this.index = index;
            this.titles = titles;
        }
    }
}
