package de.lorbevex.ekz.onleihe.interfaces;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static de.lorbevex.ekz.onleihe.interfaces.AdobeTestSupport.ADOBE_ID;
import static de.lorbevex.ekz.onleihe.interfaces.AdobeTestSupport.ADOBE_PASSWORD;
import static de.lorbevex.ekz.onleihe.interfaces.AdobeTestSupport.activate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Adobe ID activation: an Adobe ID is activated on the device with its password, a wrong password is asked for
 * again, and logging out deactivates the device.
 */
@RunWith(RobolectricTestRunner.class)
public class AdobeActivationTest {

    private ReaderFacade facade;

    @Before
    public void setUp() throws Exception {
        facade = AdobeTestSupport.facade();
        facade.logout();
    }

    @Test
    public void activatesAdobeIdAndDeactivates() {
        assertEquals("success", activate(facade, ADOBE_ID, ADOBE_PASSWORD));
        assertTrue(facade.isLoggedIn());
        assertEquals(ADOBE_ID, facade.getUserName());

        facade.logout();
        assertFalse(facade.isLoggedIn());
    }

    @Test
    public void wrongPasswordIsAskedForAgain() {
        assertEquals("wrong password", activate(facade, ADOBE_ID, "falsch"));
        assertFalse(facade.isLoggedIn());
    }
}
