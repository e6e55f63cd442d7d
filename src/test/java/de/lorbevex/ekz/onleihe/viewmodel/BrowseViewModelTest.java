/*
 * Tests BrowseViewModel against the catalogue backend of CatalogueFixture. The first test chooses
 * the library and builds BrowseActivity, so its BrowseFragment can take item and "more" events. It
 * starts the model and then the first section, and reads the intents the fragment starts. The
 * "more" intent's request is parsed and fed to a second model. The second test starts a model
 * without choosing a library.
 */
package de.lorbevex.ekz.onleihe.viewmodel;

import android.content.Context;
import android.content.Intent;


import de.lorbevex.ekz.onleihe.activity.BrowseActivity;
import de.lorbevex.ekz.onleihe.activity.DocumentDetailsActivity;
import de.lorbevex.ekz.onleihe.backend.Serialization;
import de.lorbevex.ekz.onleihe.backend.ServiceLocator;
import de.lorbevex.ekz.onleihe.backend.request.EnrichedForwardLinkRequest;
import de.lorbevex.ekz.onleihe.model.ForwardLink;
import de.lorbevex.ekz.onleihe.backend.auth.LibraryAccounts;
import de.lorbevex.ekz.onleihe.fragment.BrowseFragment;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowseViewModelTest extends CatalogueTest {

    /** Browse: the sections load, an item opens its details, "more" opens the full list. */
    @Test
    public void browseLoadsSectionsAndOpensDetailsAndMore() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The library is stored before the activity is built and the model started.
        CatalogueFixture.chooseLibrary(context);
        BrowseActivity activity = Robolectric.buildActivity(BrowseActivity.class,
                new Intent(context, BrowseActivity.class)).setup().get();
        BrowseFragment fragment = (BrowseFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("resultFragmentTag");

        BrowseViewModel browse = new BrowseViewModel(context, PreferenceStore.create(context),
                ServiceLocator.getInstance(context), new SectionFactory.DefaultSectionFactory(context),
                LibraryAccounts.getInstance(context));
        // The fragment is held weakly, and the activity keeps it alive.
        browse.setItemListener(new WeakReference<>(fragment));
        browse.setMoreListener(new WeakReference<>(fragment));
        browse.start();
        // await polls the main looper for up to 15 s and fails after that.
        CatalogueFixture.await(() -> !browse.isBusy() && browse.getItemCount() > 0);
        ForwardLinkView section = browse.getItem(0);
        // Starting the model loads only the sections; a section loads its titles only when it is
        // started itself.
        section.start();
        CatalogueFixture.await(() -> !section.isBusy() && section.getItemCount() > 0);

        section.onDocumentClick(section.getItem(0));
        // getNextStartedActivity removes the intent it returns, so the next call sees the
        // refresh's intent.
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(DocumentDetailsActivity.class.getName(), details.getComponent().getClassName());

        section.refresh();
        Intent more = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowseActivity.class.getName(), more.getComponent().getClassName());
        // the browse screen it opens has the section's titles in sections of their own
        ForwardLink link = Serialization.getGson().fromJson(more.getBundleExtra(
                "resultFragmentArguments").getString("request"), ForwardLink.class);
        // This constructor takes the parsed request; the null argument is passed as it stands.
        BrowseViewModel titles = new BrowseViewModel(context, PreferenceStore.create(context),
                ServiceLocator.getInstance(context), new SectionFactory.DefaultSectionFactory(context),
                new EnrichedForwardLinkRequest<>(link), null, LibraryAccounts.getInstance(context));
        titles.start();
        CatalogueFixture.await(() -> !titles.isBusy());
        assertTrue(titles.getItemCount() > 0);
    }

    /** Without a chosen library, browsing shows the no-library placeholder and loads nothing. */
    @Test
    public void withoutLibraryShowsPlaceholder() {
        Context context = RuntimeEnvironment.getApplication();
        // There is no chooseLibrary call here, so the model finds no current library.
        BrowseViewModel browse = new BrowseViewModel(context, PreferenceStore.create(context),
                ServiceLocator.getInstance(context), new SectionFactory.DefaultSectionFactory(context),
                LibraryAccounts.getInstance(context));
        browse.start();
        assertTrue(browse.getState() instanceof de.lorbevex.ekz.onleihe.placeholder.NoLibraryPlaceholder);
        // Nothing was loaded, so the model is not busy.
        assertEquals(false, browse.isBusy());
    }
}
