/*
 * Starts the activity once and checks that the Capacitor bridge holds both plugins and their
 * JavaScript objects on the WebView, has loaded the app's page, and uses TriaAmbArxius as its
 * chrome client.
 */
package cat.xoriguer.papers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import org.junit.Test;

public class IniciTest extends ProvaApp {

    @Test
    public void elLlançadorAixecaElPontAmbElsDosPlugins() {
        engega();
        Bridge bridge = app.get().getBridge();
        assertNotNull(bridge.getPlugin("XoriguerPont"));
        assertNotNull(bridge.getPlugin("XoriguerMigra"));
        assertNotNull(shadowOf(webView()).getJavascriptInterface("XoriguerAndroid"));
        assertNotNull(shadowOf(webView()).getJavascriptInterface("XoriguerMigraAndroid"));
        assertEquals("https://apps.example", shadowOf(webView()).getLastLoadedUrl());
        assertTrue(shadowOf(webView()).getWebChromeClient() instanceof TriaAmbArxius);
    }
}
