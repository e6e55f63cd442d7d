package de.lorbevex.ekz.onleihe.audioplayer;

import android.content.ComponentName;
import android.content.Context;
import android.os.IBinder;

import com.branovex.android.PlayerSDK;
import com.branovex.stub.NativeParts;
import com.branovex.stub.RegistrationServer;
import com.branovex.testutil.SdkSetup;

import de.lorbevex.ekz.onleihe.backend.BackendTestSupport;
import de.lorbevex.ekz.onleihe.backend.ServiceLocator;
import de.lorbevex.ekz.onleihe.backend.request.EnrichedForwardLinkRequest;
import de.lorbevex.ekz.onleihe.backend.request.LendingRequest;
import de.lorbevex.ekz.onleihe.backend.request.SearchRequest;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;
import de.lorbevex.ekz.onleihe.model.PeriodUnit;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.util.CurrentLibraryManager;
import de.lorbevex.ekz.onleihe.viewmodel.CatalogueFixture;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the audiobook tests share: the backend replacement on this machine (the backend URL setting
 * points at 127.0.0.1:8089), a library and its user, an audiobook of two parts lent to that user,
 * the player SDK pointed at the refusing registration stand-in, and waiting for the app's work.
 */
public final class AudioFixture {

    /** Audiobooks of the replacement's data file (two parts, one part), and a user of their library. */
    public static final String AUDIOBOOK = "D1007";
    public static final String SHORT_AUDIOBOOK = "D1008";
    static final String CID = "nordhafen";
    static final String USER = "1001";
    static final String PASSWORD = "geheim1";

    public static BackendServer server;
    private static RegistrationServer registration;

    private AudioFixture() {
    }

    /** Starts the backend and the player SDK's registration stand-in, chooses the library, logs in. */
    public static CurrentLibrary start(Context context) throws Exception {
        freshSingletons();
        server = BackendServer.start(8089);
        if (registration == null) {
            NativeParts.install();
            registration = RegistrationServer.start(0);
        }
        PlayerSDK.registrationUrl = registration.url();
        SdkSetup.installAudioDecoder();
        try {
            SdkSetup.awaitInitialized();
        } catch (Throwable t) {
            throw new AssertionError("the player SDK did not start", t);
        }
        CurrentLibrary library = new CurrentLibrary();
        library.cid = CID;
        library.lid = CID + "-1";
        library.title = CID;
        CurrentLibraryManager.getInstance(context).switchLibrary(library);
        CatalogueFixture.logIn(context, library, USER, PASSWORD);
        return library;
    }

    /**
     * Drops the process-wide singletons that keep an application context (current library, play
     * history, device storage), so a test sees none of an earlier test's state.
     */
    private static void freshSingletons() throws Exception {
        for (String[] singleton : new String[][]{{CurrentLibraryManager.class.getName(), "instance"},
                {"de.lorbevex.ekz.onleihe.util.MediaPlayerStore", "instance"},
                {"de.lorbevex.ekz.onleihe.model.local.OnDeviceStorage", "sInstance"}}) {
            java.lang.reflect.Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    public static void stop() {
        server.stop();
    }

    /** Lends an audiobook to the user and returns its entry with the lending id and date. */
    public static MobileSearchEntry lendAudiobook(Context context, CurrentLibrary library, String documentId) throws Exception {
        LendingRequest lend = new LendingRequest();
        lend.cid = library.cid;
        lend.lid = library.lid;
        lend.did = documentId;
        lend.lang = "de";
        lend.period = 14;
        lend.unit = PeriodUnit.DAYS;
        BackendTestSupport.inBackground(() -> ServiceLocator.getInstance(context).getPaymentService().lend(lend).execute());
        SearchRequest query = new SearchRequest();
        query.cid = library.cid;
        query.lid = library.lid;
        query.dids = Collections.singletonList(documentId);
        return BackendTestSupport.inBackground(() -> ServiceLocator.getInstance(context).getMediaService()
                .search("rest/v1/search/query", new EnrichedForwardLinkRequest<>(query, null))
                .execute().body().results.get(0));
    }

    /** Binds a service built by Robolectric wherever the app binds the given service class. */
    public static <T extends android.app.Service> T bindable(Class<T> service) {
        T instance = Robolectric.buildService(service).create().get();
        IBinder binder = instance.onBind(new android.content.Intent());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new android.content.Intent(RuntimeEnvironment.getApplication(), service),
                new ComponentName(RuntimeEnvironment.getApplication(), service), binder);
        return instance;
    }

    /** Runs the main looper until the condition holds; false after 20 seconds. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        return SdkSetup.idleUntil(condition, 20000);
    }
}
