/*
 * Opens the static content screen with raw HTML resources and checks what it shows. The intent
 * carries the title as a string resource id and the page as a raw resource id. The tests read the
 * action bar title and the HTML that the WebView shadow last received through loadDataWithBaseURL.
 */
package de.lorbevex.ekz.onleihe.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import de.lorbevex.ekz.onleihe.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentViewTest extends OldWsTestBase {

    @Test
    public void showsTheHelpPageUnderItsTitle() {
        // Both extras are resource ids, not the text itself.
        Intent intent = new Intent().putExtra("title", R.string.title_hilfe).putExtra("file", R.raw.help);
        ContentView page = Robolectric.buildActivity(ContentView.class, intent).setup().get();

        // The string resource for the title resolves to "Hilfe".
        assertEquals("Hilfe", page.getActionBar().getTitle());
        String html = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Stöbern"));
    }

    @Test
    public void aMissingTitleLeavesTheActionBarTitleAndStillLoadsThePage() {
        // There is no title extra here. The test only checks that the page is still loaded.
        Intent intent = new Intent().putExtra("file", R.raw.impressum);
        ContentView page = Robolectric.buildActivity(ContentView.class, intent).setup().get();

        String html = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Impressum"));
    }
}
