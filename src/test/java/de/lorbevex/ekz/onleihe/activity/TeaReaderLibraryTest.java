package de.lorbevex.ekz.onleihe.activity;

import android.content.Context;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.support.v4.app.Fragment;

import de.lorbevex.ekz.onleihe.backend.ServiceLocator;
import de.lorbevex.ekz.onleihe.backend.request.DownloadLinkRequest;
import de.lorbevex.ekz.onleihe.backend.request.LendingRequest;
import de.lorbevex.ekz.onleihe.binding2.AbstractDocumentInfoBinding;
import de.lorbevex.ekz.onleihe.fragment.details.DocumentInfoFragment;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.reader.items.TeaReader;
import de.lorbevex.ekz.onleihe.util.services.PreviewDownloadService;
import de.lorbevex.ekz.onleihe.viewmodel.CatalogueFixture;
import de.lorbevex.ekz.onleihe.viewmodel.CatalogueTest;
import de.lorbevex.ekz.onleihe.viewmodel.SearchView2;

import java.io.File;
import java.nio.file.Files;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static de.lorbevex.ekz.onleihe.reader.items.TeaReaderTestBooks.await;
import static de.lorbevex.ekz.onleihe.reader.items.TeaReaderTestBooks.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reader opened on what the library hands out: a lent LCP book and a title's reading sample. */
@RunWith(RobolectricTestRunner.class)
public class TeaReaderLibraryTest extends CatalogueTest {

    /**
     * The e-book reader on a lent book: the licence of a lent book, fetched from the title's download link as the download
     * does, opens in the reader: the publication is fetched, the CARE token step passes with the
     * user's backend token (no user key is kept before), and the protected book is shown from its
     * first page, its table of contents listed.
     */
    @Test
    public void lentLcpBookOpensAfterTheCareTokenStep() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CurrentLibrary library = CatalogueFixture.chooseLibrary(context);
        CatalogueFixture.logIn(context, library);
        LendingRequest lend = new LendingRequest();
        lend.cid = library.cid;
        lend.lid = library.lid;
        lend.did = "D1001";
        CatalogueFixture.inBackground(() -> ServiceLocator.getInstance(context).getPaymentService()
                .lend(lend).execute().body());
        MobileSearchEntry entry = lentEntry(context, "D1001");
        DownloadLinkRequest request = new DownloadLinkRequest();
        request.cid = library.cid;
        request.downloadFormatId = CatalogueFixture.inBackground(() -> ServiceLocator.getInstance(context)
                .getFavoriteService().getDownloadFormats(library.cid, library.lid, "de", entry.status.lendingId)
                .execute().body()).get(0).id;
        String url = CatalogueFixture.inBackground(() -> ServiceLocator.getInstance(context)
                .getFavoriteService().download(request).execute().body()).parts.get(0).url;
        File lcpl = new File(context.getFilesDir(), "lcpl/" + entry.documentId + "-" + entry.status.lendingId + ".lcpl");
        lcpl.getParentFile().mkdirs();
        CatalogueFixture.inBackground(() -> Files.write(lcpl.toPath(), new OkHttpClient().newCall(
                new Request.Builder().url(url).build()).execute().body().bytes()));
        assertNull(context.getSharedPreferences("lcp_storage", Context.MODE_PRIVATE).getString("userkey_lcp-harbour-lights", null));

        TeaReaderActivity activity = open(TeaReaderActivity.createIntent(context, entry.status.lendingId,
                entry.title, entry.sub, lcpl.getPath())).get();
        TeaReader reader = TeaReader.getInstance();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("teaReaderFragment"));
        assertEquals("Harbour Lights", reader.getBook().getTitle());
        assertEquals(1, reader.getCurrentPage());
        await(() -> reader.getNotesController().getItems().size() == 2);
        assertEquals("Chapter 1", reader.getNotesController().getItems().get(0).getName());
    }

    /**
     * The e-book reader's reading sample: the reading sample button on a title's details downloads the sample from the backend
     * and starts the reader with it.
     */
    @Test
    public void readingSampleOpensFromTheDetails() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CatalogueFixture.chooseLibrary(context);
        DocumentDetailsActivity activity = Robolectric.buildActivity(DocumentDetailsActivity.class,
                DocumentDetailsActivity.createDocumentIntent(context, "D1001")).setup().get();
        CatalogueFixture.await(() -> infoBinding(activity) != null
                && infoBinding(activity).placeholder.paperButton.isShown());
        infoBinding(activity).placeholder.paperButton.performClick();

        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!PreviewDownloadService.class.getName().equals(download.getComponent().getClassName())) {
            download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        Robolectric.buildIntentService(PreviewDownloadService.class, download).create().handleIntent();
        CatalogueFixture.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TeaReaderActivity.class.getName(), started.getComponent().getClassName());

        open(started);
        assertEquals("Harbour Lights (sample)", TeaReader.getInstance().getBook().getTitle());
    }

    /** The binding of the details' info tab, once the details screen has built it. */
    private static AbstractDocumentInfoBinding infoBinding(DocumentDetailsActivity activity) {
        for (Fragment details : activity.getSupportFragmentManager().getFragments()) {
            if (details.isAdded()) {
                for (Fragment tab : details.getChildFragmentManager().getFragments()) {
                    if (tab instanceof DocumentInfoFragment && tab.getView() != null) {
                        return DataBindingUtil.getBinding(tab.getView());
                    }
                }
            }
        }
        return null;
    }

    /** The catalogue's entry of a title that the user has lent, with its lending id. */
    private static MobileSearchEntry lentEntry(Context context, String documentId) {
        SearchView2 results = CatalogueFixture.loadedCatalogue(context);
        for (int i = 0; results.getItem(i) != null; i++) {
            MobileSearchEntry entry = results.getItem(i).getEntry();
            if (documentId.equals(entry.documentId)) {
                assertTrue(entry.status.lendingId != null);
                return entry;
            }
        }
        throw new AssertionError("no title " + documentId);
    }
}
