/*
 * Robolectric tests that drive the search-suggestion view model against the backend replacement
 * that CatalogueTest starts, with fresh app singletons for each test. One test runs from the main
 * screen's search item through typing, the suggestion groups, submitting and the stored history.
 * The other checks that the model shows the no-library placeholder and sends nothing until a
 * library is chosen, then suggests the text typed before. Both tests poll with
 * CatalogueFixture.await, because the model's answers arrive asynchronously.
 */
package de.lorbevex.ekz.onleihe.viewmodel;

import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.Toolbar;


import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.activity.DrawerActivity;
import de.lorbevex.ekz.onleihe.activity.SearchSuggestionActivity;
import de.lorbevex.ekz.onleihe.backend.ServiceLocator;
import de.lorbevex.ekz.onleihe.model.ForwardLink;
import de.lorbevex.ekz.onleihe.model.local.StorageUtilSearchHistory;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchSuggestionsViewModelTest extends CatalogueTest {

    /**
     * Builds the model on the given preference store, so a second model on the same store reads
     * the history that the first one wrote; the ticket service comes from the app's
     * ServiceLocator.
     */
    private SearchSuggestionsViewModel create(Context context, PreferenceStore store) {
        return new SearchSuggestionsViewModel(context, store,
                ServiceLocator.getInstance(context).getTicketService(),
                new StorageUtilSearchHistory(store), 0L);
    }

    /**
     * Search: typing loads the suggestion groups; submitting opens the search and puts the text in
     * the history, which a new search screen shows. A one-letter query is sent like any other.
     */
    @Test
    public void typingSuggestsAndSubmitSearchesAndRemembers() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CatalogueFixture.chooseLibrary(context);
        // the main screen's search item opens the search screen (its footer player binds services)
        System.setProperty("robolectric.bindRealServices", "true");
        DrawerActivity main = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        // Runs the tasks queued on the main looper before the toolbar's menu item is looked up and
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        main.onOptionsItemSelected(((Toolbar) main.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.menu_search));
        // Only the started intent's target is checked here; the suggestion screen itself is not
        // launched, and the view model is built directly below.
        assertEquals(SearchSuggestionActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        PreferenceStore store = PreferenceStore.create(context);
        SearchSuggestionsViewModel search = create(context, store);
        List<ForwardLink> opened = new ArrayList<>();
        // The listener collects each link the model opens, so the wait after submitting can see
        // when one has arrived.
        SearchSuggestionsViewModel.SuggestionClickListener listener = opened::add;
        search.setListener(listener);

        search.setSearchText("a");
        // The groups may be null until the first answer arrives, so the wait covers both the busy
        // flag and the groups.
        CatalogueFixture.await(() -> !search.isBusy() && search.getGroups() != null);
        assertFalse(search.getGroups().isEmpty());

        search.submitPendingSearch();
        CatalogueFixture.await(() -> !opened.isEmpty());
        assertNotNull(opened.get(0));
        // A new model on the same store reads the history back, with the submitted "a" as its
        // first entry.
        assertEquals("a", create(context, store).getHistory().get(0).getText().toString());
    }

    /** Without a library nothing is asked; choosing one clears the placeholder and suggests the typed text. */
    @Test
    public void waitsForALibrary() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SearchSuggestionsViewModel search = create(context, PreferenceStore.create(context));
        search.setSearchText("garden");
        // Without a library the typed text is only held: the state is the placeholder and isBusy
        // is false, so no request is pending.
        assertTrue(search.getState() instanceof de.lorbevex.ekz.onleihe.placeholder.NoLibraryPlaceholder);
        assertFalse(search.isBusy());

        CatalogueFixture.chooseLibrary(context);
        // The existing model notices the chosen library without another setSearchText call; the
        // wait covers the asynchronous switch.
        CatalogueFixture.await(() -> !(search.getState()
                instanceof de.lorbevex.ekz.onleihe.placeholder.NoLibraryPlaceholder));
        assertFalse(search.getState() instanceof de.lorbevex.ekz.onleihe.placeholder.NoLibraryPlaceholder);
        // the text typed before is then suggested
        CatalogueFixture.await(() -> !search.getGroups().isEmpty());
    }
}
