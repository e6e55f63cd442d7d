/*
 * Drives a title's details screen under Robolectric against the test catalogue. Each test opens
 * the screen through TitleScreen, clicks its views and then checks the activity it starts, the
 * dialog it shows or how it lays out its buttons. Backend calls that must finish first run through
 * CatalogueFixture.inBackground, and whatever the screen loads or finishes later is polled with
 * CatalogueFixture.await instead of being asserted at once. The private helpers search fragment
 * managers and view trees for the fragments, texts and link views the assertions need.
 */
package de.lorbevex.ekz.onleihe.action;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.activity.DocumentDetailsActivity;
import de.lorbevex.ekz.onleihe.activity.ImageZoomActivity;
import de.lorbevex.ekz.onleihe.activity.SearchResultActivity;
import de.lorbevex.ekz.onleihe.activity.TeaReaderActivity;
import de.lorbevex.ekz.onleihe.backend.Serialization;
import de.lorbevex.ekz.onleihe.backend.ServiceLocator;
import de.lorbevex.ekz.onleihe.backend.request.EnrichedForwardLinkRequest;
import de.lorbevex.ekz.onleihe.backend.request.LendingRequest;
import de.lorbevex.ekz.onleihe.binding2.EntryItemBinding;
import de.lorbevex.ekz.onleihe.binding2.TabbedDetailBinding;
import de.lorbevex.ekz.onleihe.dialog.AdobeActivationDialog;
import de.lorbevex.ekz.onleihe.fragment.details.DocumentDetailsFragment;
import de.lorbevex.ekz.onleihe.fragment.details.DocumentInfoFragment;
import de.lorbevex.ekz.onleihe.fragment.details.DocumentOverviewFragment;
import de.lorbevex.ekz.onleihe.interfaces.AdobeTestSupport;
import de.lorbevex.ekz.onleihe.interfaces.ReaderFacade;
import de.lorbevex.ekz.onleihe.model.ForwardLink;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.model.local.OnDeviceStorage;
import de.lorbevex.ekz.onleihe.reader.ReaderMainActivity;
import de.lorbevex.ekz.onleihe.viewmodel.CatalogueFixture;
import de.lorbevex.ekz.onleihe.viewmodel.CatalogueTest;
import de.lorbevex.ekz.onleihe.viewmodel.SearchView2;
import de.lorbevex.ekz.onleihe.viewmodel.SearchViewFactory;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Details and reading on a title's details screen against the backend replacement: its tabs, the cover
 * zoomed, an info link's search, and reading a book brought to the device.
 */
@RunWith(RobolectricTestRunner.class)
public class TitleDetailsScreenTest extends CatalogueTest {

    /**
     * Application context shared by the tests and helpers, set again before each test.
     */
    private Context context;
    /**
     * Library chosen by the fixture; its cid and lid go into every lending request, and logIn is
     * given it.
     */
    private CurrentLibrary library;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Chosen before every test, so no test relies on a library selected by another.
        library = CatalogueFixture.chooseLibrary(context);
    }

    /**
     * Details: the overview tab shows the description, the info tab the backend's sections; a tap on
     * the cover shows it zoomed; the info tab's category link starts a search for that category.
     */
    @Test
    public void tabsCoverZoomAndInfoLinkSearch() throws Exception {
        DocumentDetailsActivity activity = TitleScreen.open(context, "D1001");
        DocumentDetailsFragment details = fragment(activity, DocumentDetailsFragment.class);
        TabbedDetailBinding binding = DataBindingUtil.getBinding(details.getView());
        // Two tabs are expected: the overview at index 0 and the info tab at index 1.
        assertEquals(2, binding.tabLayout.getTabCount());
        assertTrue(text(fragment(details, DocumentOverviewFragment.class).getView())
                .contains(TitleScreen.entry(activity).description));
        binding.tabLayout.getTabAt(1).select();
        assertEquals(1, binding.viewPager.getCurrentItem());
        // Awaited rather than asserted, because the info sections come from the backend after the
        // tab is selected.
        CatalogueFixture.await(() -> text(fragment(details, DocumentInfoFragment.class).getView())
                .contains("Verlag Am Deich"));

        binding.coverImage.performClick();
        // getNextStartedActivity removes the intent the click recorded, and the zoom activity is
        // built from that same intent so it gets the extras the details screen passed.
        Intent zoom = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageZoomActivity.class.getName(), zoom.getComponent().getClassName());
        ImageZoomActivity zoomed = Robolectric.buildActivity(ImageZoomActivity.class, zoom).setup().get();
        assertFalse(zoomed.isFinishing());
        // The zoom layout's root is the first child of the content frame, and its data binding
        // holds the cover view.
        EntryItemBinding cover = DataBindingUtil.getBinding(
                ((ViewGroup) zoomed.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals("Harbour Lights", String.valueOf(cover.coverImage.getContentDescription()));
        assertNotNull(cover.coverImage.getDrawable());

        // linkText returns the first text view whose text carries a ClickableSpan; without one the
        // calls on its parent below would fail.
        TextView category = linkText(fragment(details, DocumentInfoFragment.class).getView());
        // A width above zero on child 1 of the link's parent shows that the info rows were
        // measured and laid out.
        assertTrue("the first info entry has a width",
                ((ViewGroup) category.getParent()).getChildAt(1).getWidth() > 0);
        Spanned link = (Spanned) category.getText();
        // Only the first clickable span is invoked, as a tap would; it opens a confirmation dialog
        // instead of searching at once.
        link.getSpans(0, link.length(), ClickableSpan.class)[0].onClick(category);
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the confirm button, which is what starts
        // the search activity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), search.getComponent().getClassName());
        // The request is stored as JSON inside the arguments bundle, so decoding it with the app's
        // Gson gives back the ForwardLink the search screen would use.
        ForwardLink query = Serialization.getGson().fromJson(search.getBundleExtra(
                "resultFragmentArguments").getString("request"), ForwardLink.class);
        // The search is replayed through a topic search view, so the test checks which titles the
        // link finds without building the search screen.
        SearchView2 results = new SearchViewFactory.DefaultSearchViewFactory(context)
                .createTopicSearchView(null, new EnrichedForwardLinkRequest<>(query));
        results.start();
        // The count check accepts any finished search, including an empty one; the found titles
        // are compared afterwards.
        CatalogueFixture.await(() -> !results.isBusy() && results.getTotalResultCount() >= 0);
        Set<String> found = new HashSet<>();
        // The loop ends at the first null item; a set makes the comparison ignore order and
        // duplicates.
        for (int i = 0; results.getItem(i) != null; i++) {
            found.add(results.getItem(i).getEntry().documentId);
        }
        assertEquals(new HashSet<>(Arrays.asList("D1001", "D1007")), found);
    }

    /**
     * Reading: the read button of a book on the device opens it in the reader of its format: an LCP
     * book in the TEA reader, an Adobe book in Adobe's reader, and that only with an activated
     * Adobe ID.
     */
    @Test
    public void readOpensTheReaderOfTheFormat() throws Exception {
        // Login and the bound operation service are in place before download lends and fetches
        // titles.
        CatalogueFixture.logIn(context, library);
        CatalogueFixture.bindOperationService(context);
        // The reader facade is activated with the test account first; the last part of the test
        // logs it out to check the unactivated path.
        ReaderFacade reader = AdobeTestSupport.facade();
        assertEquals("success", AdobeTestSupport.activate(reader, AdobeTestSupport.ADOBE_ID,
                AdobeTestSupport.ADOBE_PASSWORD));

        DocumentDetailsActivity tea = download("D1001");
        // its word is drawn in another colour than its background
        assertNotEquals(ThemeViewModel.getInstance(context).primaryColor.get(),
                ((TextView) TitleScreen.primaryButton(tea)).getCurrentTextColor());
        TitleScreen.primaryButton(tea).performClick();
        Intent read = shadowOf(tea).getNextStartedActivity();
        assertEquals(TeaReaderActivity.class.getName(), read.getComponent().getClassName());
        // The reader must receive the file path stored for this title's copy on the device.
        assertEquals(OnDeviceStorage.from(context).get("D1001").metadata.getFilePath(),
                read.getStringExtra("filePath"));

        DocumentDetailsActivity adobe = download("D1014");
        // Read before the click, so it can be compared with the lending id extra the reader gets.
        String lendingId = TitleScreen.entry(adobe).status.lendingId;
        TitleScreen.primaryButton(adobe).performClick();
        // a book whose fulfilment is still finishing opens once it is done
        Intent[] started = new Intent[1];
        CatalogueFixture.await(() -> (started[0] = shadowOf(adobe).getNextStartedActivity()) != null);
        read = started[0];
        assertEquals(ReaderMainActivity.class.getName(), read.getComponent().getClassName());
        assertEquals(lendingId, read.getStringExtra("mLendingID"));

        // After logout the same click must show the dialog tagged "a" and start no activity.
        reader.logout();
        TitleScreen.primaryButton(adobe).performClick();
        CatalogueFixture.await(() -> adobe.getSupportFragmentManager()
                .findFragmentByTag("a") instanceof AdobeActivationDialog);
        // Null means nothing was queued after the reader intent was taken.
        assertNull(shadowOf(adobe).getNextStartedActivity());
    }

    /**
     * A lent book's second button ("In anderer App öffnen") lies in the bar beside the first, on a
     * phone's width, its words whole.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void secondButtonBesideTheFirstWithItsWordsWhole() throws Exception {
        CatalogueFixture.logIn(context, library);
        // The title is lent first, so the screen shows the buttons of a lent book.
        LendingRequest lend = new LendingRequest();
        lend.cid = library.cid;
        lend.lid = library.lid;
        lend.did = "D1001";
        CatalogueFixture.inBackground(() -> ServiceLocator.getInstance(context)
                .getPaymentService().lend(lend).execute().body());
        DocumentDetailsActivity activity = TitleScreen.open(context, "D1001");
        TextView second = (TextView) TitleScreen.secondaryButton(activity);
        // Positions and line breaks exist only once the view is shown and laid out, so both are
        // awaited.
        CatalogueFixture.await(() -> second.isShown() && second.getLayout() != null);
        assertTrue(second.getLeft() >= 0);
        // A right edge at or before the primary button's left edge means the two sit side by side,
        // the second one on the left.
        assertTrue(second.getRight() <= TitleScreen.primaryButton(activity).getLeft());
        Layout words = second.getLayout();
        for (int line = 1; line < words.getLineCount(); line++) {
            assertEquals(' ', words.getText().charAt(words.getLineStart(line) - 1));
        }
    }

    /** Lends the title, downloads it from its details screen and waits until it is on the device. */
    private DocumentDetailsActivity download(String documentId) throws Exception {
        // Lending runs on a background thread; body() makes it wait for the backend's answer.
        LendingRequest lend = new LendingRequest();
        lend.cid = library.cid;
        lend.lid = library.lid;
        lend.did = documentId;
        CatalogueFixture.inBackground(() -> ServiceLocator.getInstance(context)
                .getPaymentService().lend(lend).execute().body());
        // The screen is opened only after the lending is done, so it shows the lent state, whose
        // primary button downloads.
        DocumentDetailsActivity activity = TitleScreen.open(context, documentId);
        TitleScreen.primaryButton(activity).performClick();
        // Polls local storage until it holds an entry for the id; the activity returned is the one
        // that started the download.
        CatalogueFixture.await(() -> OnDeviceStorage.from(context).get(documentId) != null);
        return activity;
    }

    /**
     * Returns the first fragment of the given type among the activity's fragments, or null if none
     * matches.
     */
    private static <T extends Fragment> T fragment(DocumentDetailsActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /**
     * The same search in a fragment's child fragment manager, where the overview and info tab
     * fragments are found.
     */
    private static <T extends Fragment> T fragment(Fragment parent, Class<T> type) {
        for (Fragment f : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** The texts of all text views under the view. */
    private static String text(View view) {
        if (view instanceof TextView) {
            // A newline after each view's text keeps the texts of neighbouring views apart in the
            // result.
            return String.valueOf(((TextView) view).getText()) + "\n";
        }
        // A view that is neither a text view nor a group adds nothing, so an empty string is
        // returned for it.
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    /** The first text view under the view whose text holds a link. */
    private static TextView linkText(View view) {
        // Only Spanned text can carry a ClickableSpan; plain strings are passed over.
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
            Spanned text = (Spanned) ((TextView) view).getText();
            if (text.getSpans(0, text.length(), ClickableSpan.class).length > 0) {
                return (TextView) view;
            }
        }
        // Children are searched in order and depth first, and the first match is returned.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = linkText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when no text view under this view has a link.
        return null;
    }
}
