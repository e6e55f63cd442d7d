/*
 * Drives LendAction against the catalogue fixture. The test logs in, picks the first catalogue
 * title that can be lent, and performs the action from a view in a SearchResultActivity. It
 * answers the period popup if one appears, confirms the success dialog, and checks that the
 * backend's Lent topic now holds the title. Recorder collects the entries the action reports as
 * updated, and exactly one is required.
 */
package de.lorbevex.ekz.onleihe.action;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;


import de.lorbevex.ekz.onleihe.activity.SearchResultActivity;
import de.lorbevex.ekz.onleihe.backend.ServiceLocator;
import de.lorbevex.ekz.onleihe.backend.request.EnrichedForwardLinkRequest;
import de.lorbevex.ekz.onleihe.backend.request.SearchRequest;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.model.local.TopicRegistry;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;
import de.lorbevex.ekz.onleihe.viewmodel.CatalogueFixture;
import de.lorbevex.ekz.onleihe.viewmodel.CatalogueTest;
import de.lorbevex.ekz.onleihe.viewmodel.EntryViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.SearchEntryViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.SearchView2;
import de.lorbevex.ekz.onleihe.viewmodel.SearchViewFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LendActionTest extends CatalogueTest {

    /**
     * Lend: lending asks for the period, confirms, and the title is then among the user's loans
     * on the backend.
     */
    @Test
    public void lendPicksPeriodAndTheTitleIsLent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CurrentLibrary library = CatalogueFixture.chooseLibrary(context);
        CatalogueFixture.logIn(context, library);
        SearchViewFactory factory = new SearchViewFactory.DefaultSearchViewFactory(context);
        SearchView2 results = CatalogueFixture.loadedCatalogue(context);
        MobileSearchEntry entry = null;
        // Stops at the first lendable entry, or when getItem returns null past the end; an entry
        // with a null status counts as not lendable.
        for (int i = 0; entry == null && results.getItem(i) != null; i++) {
            MobileSearchEntry candidate = results.getItem(i).getEntry();
            if (candidate.status != null && Boolean.TRUE.equals(candidate.status.canLend)) {
                entry = candidate;
            }
        }
        assertNotNull("a title that can be lent", entry);

        SearchResultActivity activity = Robolectric.buildActivity(SearchResultActivity.class).setup().get();
        View anchor = new View(activity);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(anchor);
        List<MobileSearchEntry> updated = new ArrayList<>();
        LendAction lend = new LendAction(activity, ServiceLocator.getInstance(context),
                PreferenceStore.create(context), TopicRegistry.from(context));
        // perform returning true only means the action started; its dialogs follow asynchronously.
        assertTrue(lend.perform(entry, new Recorder(updated), anchor));

        // Either a period popup or the success dialog can come first, so the wait accepts both.
        CatalogueFixture.await(() -> successDialog() != null
                || shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        PopupWindow periods = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The period list is answered only when no success dialog is already showing; the first
        // period is picked by position 0.
        if (successDialog() == null && periods != null) {
            ListView list = findList(periods.getContentView());
            list.performItemClick(null, 0, 0);
        }
        CatalogueFixture.await(() -> successDialog() != null);
        successDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's button hands its click to the listener through a message on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming must report exactly one updated entry to the listener.
        assertEquals(1, updated.size());

        EnrichedForwardLinkRequest<SearchRequest> query = CatalogueFixture.query(null);
        // The topic is set on the base request as well as passed to the factory.
        query.baseRequest.topic = SearchRequest.TopicEnum.Lent;
        SearchView2 lent = factory.createTopicSearchView(SearchRequest.TopicEnum.Lent, query);
        lent.start();
        // Waits until the list is idle and reports a count of at least zero before reading its
        // items.
        CatalogueFixture.await(() -> !lent.isBusy() && lent.getTotalResultCount() >= 0);
        boolean found = false;
        for (int i = 0; i < lent.getTotalResultCount(); i++) {
            SearchEntryViewModel item = lent.getItem(i);
            // Null items are skipped, and |= keeps found true once any item matches.
            found |= item != null && entry.documentId.equals(item.getEntry().documentId);
        }
        assertTrue(found);
    }

    /**
     * Only a showing AlertDialog is returned, otherwise null, so await can poll it until one
     * appears.
     */
    private static AlertDialog successDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /**
     * Depth-first search through the view tree; returns the first ListView found, or null if there
     * is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Records the entries that an action reports as updated. */
    static final class Recorder implements EntryViewModel.EntryListener {
        /**
         * The list is supplied by the test, so the test reads what the action reported after the
         * action runs.
         */
        private final List<MobileSearchEntry> updated;

        Recorder(List<MobileSearchEntry> updated) {
            this.updated = updated;
        }

        @Override
        public void onLoadStarted() {
        }

        @Override
        public void onLoadFinished() {
        }

        @Override
        public void onEntryUpdated(MobileSearchEntry entry) {
            // Only updated entries are recorded; the other callbacks are ignored.
            updated.add(entry);
        }

        @Override
        public void onEntryRegistered(MobileSearchEntry entry) {
        }
    }
}
