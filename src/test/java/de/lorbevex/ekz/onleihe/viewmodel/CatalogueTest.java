package de.lorbevex.ekz.onleihe.viewmodel;

import backend.BackendServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * The catalogue tests' shared setup: the backend replacement for the class, fresh app singletons for
 * each test (see {@link CatalogueFixture}).
 */
public abstract class CatalogueTest {

    private static BackendServer server;

    @BeforeClass
    public static void startBackend() {
        server = CatalogueFixture.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        server.stop();
    }

    @Before
    public void freshSingletons() throws Exception {
        CatalogueFixture.freshSingletons();
    }
}
