package de.lorbevex.ekz.onleihe.action;

import android.accounts.Account;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.databinding.DataBindingUtil;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendServer;

import com.android.internal.view.menu.MenuItemImpl;

import de.lorbevex.ekz.onleihe.OnleiheApplication;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.action.LendActionTest.Recorder;
import de.lorbevex.ekz.onleihe.activity.DocumentDetailsActivity;
import de.lorbevex.ekz.onleihe.activity.SearchResultActivity;
import de.lorbevex.ekz.onleihe.backend.BookListRepository;
import de.lorbevex.ekz.onleihe.backend.ServiceLocator;
import de.lorbevex.ekz.onleihe.backend.auth.LibraryAccounts;
import de.lorbevex.ekz.onleihe.backend.request.DocumentRequest;
import de.lorbevex.ekz.onleihe.backend.request.EnrichedForwardLinkRequest;
import de.lorbevex.ekz.onleihe.backend.request.LendingRequest;
import de.lorbevex.ekz.onleihe.backend.request.SearchRequest;
import de.lorbevex.ekz.onleihe.backend.request.SearchRequest.TopicEnum;
import de.lorbevex.ekz.onleihe.backend.response.ReservationResponse;
import de.lorbevex.ekz.onleihe.binding2.ReservationDialogBinding;
import de.lorbevex.ekz.onleihe.fragment.ReservationDialogFragment;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.model.local.OnDeviceStorage;
import de.lorbevex.ekz.onleihe.model.local.SupportedMediaVersionTypesStorage;
import de.lorbevex.ekz.onleihe.model.local.TopicRegistry;
import de.lorbevex.ekz.onleihe.util.CurrentLibraryManager;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;
import de.lorbevex.ekz.onleihe.util.async.CancelToken;
import de.lorbevex.ekz.onleihe.viewmodel.CatalogueFixture;
import de.lorbevex.ekz.onleihe.viewmodel.SearchView2;
import de.lorbevex.ekz.onleihe.viewmodel.SearchViewFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Title actions: the actions on a title other than the lend, each against the backend replacement, whose
 * state is then read back through the topics of My Media.
 */
@RunWith(RobolectricTestRunner.class)
public class TitleActionsTest {

    private BackendServer server;

    private Context context;
    private SearchViewFactory factory;
    private SearchResultActivity activity;
    private View anchor;
    /** Holds the download action as a screen does: the queue keeps its listener only weakly. */
    private EbookDownloadAction download;
    private final List<MobileSearchEntry> updated = new ArrayList<>();

    /** A backend of its own for each test, so that one test's loans don't meet the next test. */
    @Before
    public void setUp() throws Exception {
        server = CatalogueFixture.startBackend();
        CatalogueFixture.freshSingletons();
        context = RuntimeEnvironment.getApplication();
        factory = new SearchViewFactory.DefaultSearchViewFactory(context);
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    /** The screen whose view the actions are started from. */
    private void openResults() {
        activity = Robolectric.buildActivity(SearchResultActivity.class).setup().get();
        anchor = new View(activity);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(anchor);
    }

    /** Adding puts the title on the wish list; removing takes it off again. */
    @Test
    public void wishlistAddAndRemove() throws Exception {
        CurrentLibrary library = CatalogueFixture.chooseLibrary(context);
        CatalogueFixture.logIn(context, library);
        MobileSearchEntry entry = find(e -> !Boolean.TRUE.equals(e.status.inBookList));
        openResults();
        PreferenceStore prefs = PreferenceStore.create(context);
        ServiceLocator services = ServiceLocator.getInstance(context);

        assertTrue(new WishlistAction(activity, prefs, TopicRegistry.from(context), services,
                TopicEnum.New).perform(entry, new Recorder(updated), anchor));
        // the listener hears of the change when the user confirms the success message
        CatalogueFixture.await(() -> latestAlert() != null);
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CatalogueFixture.await(() -> updated.size() == 1);
        assertTrue(topicHolds(TopicEnum.Wishlist, entry.documentId));

        assertTrue(new WishlistRemoveAction(activity, prefs, TopicRegistry.from(context), services)
                .perform(entry, new Recorder(updated), anchor));
        CatalogueFixture.await(() -> updated.size() == 2);
        assertFalse(topicHolds(TopicEnum.Wishlist, entry.documentId));
    }

    /**
     * A title on the device from another account's library: once that account is picked, the
     * title goes on the wish list of that library, which is now the current one.
     */
    @Test
    public void wishlistAddAfterPickingTheEntrysAccountUsesItsLibrary() throws Exception {
        CurrentLibrary library = CatalogueFixture.chooseLibrary(context);
        Account account = CatalogueFixture.logIn(context, library);
        MobileSearchEntry entry = find(e -> !Boolean.TRUE.equals(e.status.inBookList));
        entry.cid = library.cid;
        entry.lid = library.lid;
        CurrentLibrary fluss = new CurrentLibrary();
        fluss.cid = "fluss";
        fluss.lid = "fluss-1";
        fluss.title = "Bibliothek am Fluss";
        CurrentLibraryManager.getInstance(context).setPendingLibrary(fluss);
        CatalogueFixture.logIn(context, fluss, "3001", "fluss");
        openResults();
        List<String> cids = new ArrayList<>();
        BookListRepository wishList = new BookListRepository(context,
                ServiceLocator.getInstance(context).getReservationService()) {
            @Override
            public org.jdeferred.Promise<Void, Throwable, Void> addEntry(String cid,
                    CancelToken token, MobileSearchEntry added) {
                cids.add(cid);
                return super.addEntry(cid, token, added);
            }
        };

        assertTrue(new WishlistAction(activity, PreferenceStore.create(context),
                TopicRegistry.from(context), wishList, TopicEnum.OnDevice)
                .perform(entry, new Recorder(updated), anchor));
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CatalogueFixture.await(() -> latestAlert() != null);
        View row = shown(latestAlert().getWindow().getDecorView(), "Benutzernummer: 1001");
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        // the picked account is made the active one, and the add goes to its library
        assertTrue(LibraryAccounts.getInstance(context).isActiveAccount(account));
        CatalogueFixture.await(() -> latestAlert() != null);
        assertEquals(java.util.Collections.singletonList(library.cid), cids);
    }

    /**
     * A title that another user has lent is reserved with the user's e-mail address and automatic
     * lending; editing the reservation changes the address, then pauses it for a chosen length,
     * which shows when it is opened again; deleting it ends the reservation.
     */
    @Test
    public void reserveEditAndDeleteReservation() throws Exception {
        CurrentLibrary library = CatalogueFixture.chooseLibrary(context);
        CatalogueFixture.logIn(context, library, "1002", "geheim2");
        // the other user accepts the library's current terms first, as the agreement screen does
        DocumentRequest terms = new DocumentRequest();
        terms.cid = library.cid;
        terms.tv = "3";
        CatalogueFixture.inBackground(() -> ServiceLocator.getInstance(context).getLoanService()
                .acceptConditions(terms).execute());
        LendingRequest lend = new LendingRequest();
        lend.cid = library.cid;
        lend.lid = library.lid;
        lend.did = "D1002";
        CatalogueFixture.inBackground(() -> ServiceLocator.getInstance(context).getPaymentService()
                .lend(lend).execute().body());
        CatalogueFixture.logIn(context, library);
        MobileSearchEntry entry = find(e -> "D1002".equals(e.documentId));
        assertTrue(entry.status.canReserve);
        openResults();
        PreferenceStore prefs = PreferenceStore.create(context);

        assertTrue(new ReserveAction(activity, TopicRegistry.from(context), prefs, TopicEnum.New)
                .perform(entry, new Recorder(updated), anchor));
        ReservationDialogBinding dialog = reservationDialog("anna.berg@example.org");
        assertTrue(dialog.primarySwitch.isShown());
        dialog.primarySwitch.performClick();
        dialog.sectionHeader.nextButton.performClick();
        CatalogueFixture.await(() -> updated.size() == 1);
        closeSuccessMessage();
        assertTrue(topicHolds(TopicEnum.Reserved, entry.documentId));
        // saved active, as the dialog showed it
        assertNull(CatalogueFixture.inBackground(() -> ServiceLocator.getInstance(context)
                .getProfileService().getReservation("de", library.cid, entry.documentId)
                .execute().body()).pausedUntil);

        assertTrue(new EditReservationAction(activity, prefs)
                .perform(entry, new Recorder(updated), anchor));
        dialog = reservationDialog("anna.berg@example.org");
        // the pause switched on and off again
        dialog.secondarySwitch.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog.secondarySwitch.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog.textInput.setText("anna@example.org");
        dialog.sectionHeader.nextButton.performClick();
        CatalogueFixture.await(() -> updated.size() == 2);
        closeSuccessMessage();
        ReservationResponse saved = CatalogueFixture.inBackground(() -> ServiceLocator
                .getInstance(context).getProfileService()
                .getReservation("de", library.cid, entry.documentId).execute().body());
        assertEquals("anna@example.org", saved.notificationEmail);
        assertNull(saved.pausedUntil);

        // the reservation lends automatically, so its pause shows: paused for 7 days
        MobileSearchEntry reserved = find(e -> "D1002".equals(e.documentId));
        assertTrue(new EditReservationAction(activity, prefs)
                .perform(reserved, new Recorder(updated), anchor));
        dialog = reservationDialog("anna@example.org");
        dialog.secondarySwitch.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.spinner.isShown());
        dialog.spinner.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        dialog.sectionHeader.nextButton.performClick();
        CatalogueFixture.await(() -> updated.size() == 3);
        closeSuccessMessage();
        long pause = CatalogueFixture.inBackground(() -> ServiceLocator.getInstance(context)
                .getProfileService().getReservation("de", library.cid, entry.documentId)
                .execute().body()).pausedUntil.getTime() - System.currentTimeMillis();
        assertEquals(7, Math.round(pause / 86400000.0));

        assertTrue(new EditReservationAction(activity, prefs)
                .perform(reserved, new Recorder(updated), anchor));
        dialog = reservationDialog("anna@example.org");
        assertTrue(dialog.messageText.isShown());
        dialog.sectionHeader.playPauseButton.performClick();
        // the question whether to delete the reservation
        CatalogueFixture.await(() -> latestAlert() != null);
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CatalogueFixture.await(() -> updated.size() == 4);
        closeSuccessMessage();
        assertFalse(topicHolds(TopicEnum.Reserved, entry.documentId));
    }

    /**
     * A lent e-book in the TEA format comes to the device through the operation queue: its LCP
     * licence, the publication fetched and opened once with the user's token, then kept in the
     * device storage.
     */
    @Test
    public void downloadEbookToDevice() throws Exception {
        logInAndLend("D1001");
        MobileSearchEntry entry = find(e -> "D1001".equals(e.documentId));
        openResults();
        OnDeviceStorage device = OnDeviceStorage.from(context);

        downloadToDevice(entry);
        assertTrue(new File(device.get(entry.documentId).metadata.getFilePath()).isFile());
    }

    /**
     * Returning a TEA e-book on the device early (in the title's menu on its details screen)
     * returns its LCP licence (the status document's return link), which ends the loan on the
     * backend; the copy on the device is marked returned.
     */
    @Test
    public void returnEarlyOfDownloadedEbookEndsTheLoan() throws Exception {
        logInAndLend("D1001");
        MobileSearchEntry entry = find(e -> "D1001".equals(e.documentId));
        openResults();
        OnDeviceStorage device = OnDeviceStorage.from(context);
        downloadToDevice(entry);

        onDetails("D1001", context.getString(R.string.document_item_context_menu_description_format,
                entry.title)).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (context.getString(R.string.action_return_earlier_title).contentEquals(menu.getItem(i).getTitle())) {
                ((MenuItemImpl) menu.getItem(i)).invoke();
            }
        }
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CatalogueFixture.await(() -> device.get(entry.documentId).metadata.isReturnedEarly());
        CatalogueFixture.await(() -> !topicHolds(TopicEnum.Lent, entry.documentId));
    }

    /**
     * Opening a lent Adobe e-book in another app from its details screen hands a reader app the
     * link to the title's fulfilment ticket (ACSM), through the chooser.
     */
    @Test
    public void openInExternalAppHandsOnTheTicketLink() throws Exception {
        logInAndLend("D1003");
        ComponentName reader = new ComponentName("org.example.reader", "org.example.reader.Fulfil");
        IntentFilter tickets = new IntentFilter(Intent.ACTION_VIEW);
        tickets.addCategory(Intent.CATEGORY_DEFAULT);
        tickets.addDataScheme("http");
        tickets.addDataType("application/vnd.adobe.adept+xml");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(reader);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(reader, tickets);

        onDetails("D1003", context.getString(R.string.action_open_external_title)).performClick();
        Intent view = nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/vnd.adobe.adept+xml", view.getType());
        assertTrue(view.getDataString().contains("/fulfillment/acsm/"));
    }

    /**
     * Starting a lent e-learning course from its details screen opens the course's link from the
     * backend.
     */
    @Test
    public void startElearningOpensTheCourse() throws Exception {
        logInAndLend("D1011");

        onDetails("D1011", context.getString(R.string.action_start_title)).performClick();
        Intent course = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, course.getAction());
        assertTrue(course.getDataString().endsWith("/files/elearning/spanish-for-travellers.html"));
    }

    /** Returning a lent e-learning course early ends the loan on the backend. */
    @Test
    public void returnEarlyEndsTheLoan() throws Exception {
        logInAndLend("D1011");
        MobileSearchEntry entry = find(e -> "D1011".equals(e.documentId));
        assertTrue(topicHolds(TopicEnum.Lent, entry.documentId));
        openResults();
        PreferenceStore prefs = PreferenceStore.create(context);

        assertTrue(new ReturnAction(activity, OnleiheApplication.getReaderProvider(context), prefs,
                OnDeviceStorage.from(context), new SupportedMediaVersionTypesStorage(prefs),
                ServiceLocator.getInstance(context).getSessionService())
                .perform(entry, new Recorder(updated), anchor));
        // yes to the question whether to return the title
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CatalogueFixture.await(() -> latestAlert() != null && context.getString(
                R.string.action_return_earlier_done).equals(String.valueOf(((TextView)
                latestAlert().findViewById(android.R.id.message)).getText())));
        assertFalse(topicHolds(TopicEnum.Lent, entry.documentId));
    }

    /** Chooses the library, logs the user in and lends the title to the user on the backend. */
    private void logInAndLend(String documentId) throws Exception {
        CurrentLibrary library = CatalogueFixture.chooseLibrary(context);
        CatalogueFixture.logIn(context, library);
        LendingRequest lend = new LendingRequest();
        lend.cid = library.cid;
        lend.lid = library.lid;
        lend.did = documentId;
        CatalogueFixture.inBackground(() -> ServiceLocator.getInstance(context).getPaymentService()
                .lend(lend).execute().body());
    }

    /** The next activity that the app starts, once started. */
    private static Intent nextStartedActivity() {
        CatalogueFixture.await(() -> shadowOf(RuntimeEnvironment.getApplication())
                .peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Downloads the lent TEA e-book to the device through the operation queue, as its action does. */
    private void downloadToDevice(MobileSearchEntry entry) {
        CatalogueFixture.bindOperationService(context);
        ServiceLocator services = ServiceLocator.getInstance(context);
        OnDeviceStorage device = OnDeviceStorage.from(context);
        download = new EbookDownloadAction(activity, services.getFavoriteService(),
                PreferenceStore.create(context), OnleiheApplication.getReaderProvider(context),
                TopicRegistry.from(context), device, services.getSessionService());
        assertTrue(download.perform(entry, new Recorder(updated), anchor));
        CatalogueFixture.await(() -> device.get(entry.documentId) != null);
    }

    /** The view on the title's details screen that shows (or is described by) the text, once shown. */
    private View onDetails(String documentId, String text) {
        View screen = Robolectric.buildActivity(DocumentDetailsActivity.class, DocumentDetailsActivity
                .createDocumentIntent(context, documentId)).setup().get().getWindow().getDecorView();
        CatalogueFixture.await(() -> shown(screen, text) != null);
        return shown(screen, text);
    }

    private static View shown(View view, String text) {
        if (view.isShown() && (text.contentEquals(String.valueOf(view.getContentDescription()))
                || view instanceof TextView && text.contentEquals(((TextView) view).getText()))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The reservation dialog once it has loaded the notification address and shows its form. */
    private ReservationDialogBinding reservationDialog(String email) {
        CatalogueFixture.await(() -> {
            Fragment f = activity.getSupportFragmentManager()
                    .findFragmentByTag(ReservationDialogFragment.class.getSimpleName());
            return f != null && f.getView() != null
                    && email.equals(String.valueOf(((ReservationDialogBinding) DataBindingUtil
                    .getBinding(f.getView())).textInput.getText()));
        });
        ReservationDialogBinding dialog = DataBindingUtil.getBinding(activity.getSupportFragmentManager()
                .findFragmentByTag(ReservationDialogFragment.class.getSimpleName()).getView());
        assertTrue("the form shows once loaded", dialog.textInput.isShown());
        return dialog;
    }

    /** OK on the success message closes it and the reservation dialog behind it. */
    private void closeSuccessMessage() {
        CatalogueFixture.await(() -> latestAlert() != null);
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CatalogueFixture.await(() -> activity.getSupportFragmentManager()
                .findFragmentByTag(ReservationDialogFragment.class.getSimpleName()) == null);
    }

    private static AlertDialog latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** The first title of the catalogue that the predicate accepts. */
    private MobileSearchEntry find(Predicate<MobileSearchEntry> accept) {
        SearchView2 results = CatalogueFixture.loadedCatalogue(context);
        for (int i = 0; results.getItem(i) != null; i++) {
            if (accept.test(results.getItem(i).getEntry())) {
                return results.getItem(i).getEntry();
            }
        }
        throw new AssertionError("no such title");
    }

    private boolean topicHolds(TopicEnum topic, String documentId) {
        // the topic goes into the request as the topic screen puts it there
        EnrichedForwardLinkRequest<SearchRequest> query = CatalogueFixture.query(null);
        query.baseRequest.topic = topic;
        SearchView2 list = factory.createTopicSearchView(topic, query);
        list.start();
        CatalogueFixture.await(() -> !list.isBusy() && list.getTotalResultCount() >= 0);
        for (int i = 0; i < list.getTotalResultCount(); i++) {
            if (list.getItem(i) != null && documentId.equals(list.getItem(i).getEntry().documentId)) {
                return true;
            }
        }
        return false;
    }
}
