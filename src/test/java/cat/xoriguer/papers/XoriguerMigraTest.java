/*
 * Follows the migration plugin's state, read through estat. It is 0 before starting and 1 after
 * recull loads the old page. It becomes 2 once desa stores the data, and 3 when acaba removes the
 * file or six seconds pass without data. The plugin's WebView client serves the old page as HTML
 * that passes its data to desa and returns to the app; other URLs are left alone. State 1 left
 * over from a restart goes back to 0, and state 3 installs nothing. The tests reach the client and
 * the page-loaded listeners through shadows and reflection.
 */
package cat.xoriguer.papers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.Plugin;
import com.getcapacitor.WebViewListener;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class XoriguerMigraTest extends ProvaApp {

    private static final String PAGINA_VELLA = "https://old-site.example/__migra__.html";

    private int estat() throws Exception {
        return (Integer) crida("XoriguerMigraAndroid", "estat");
    }

    private WebResourceResponse demana(String url) {
        // Builds the request with a dynamic proxy. getUrl gives the URL, getRequestHeaders an
        // empty map, every boolean method false, and any other method the string GET.
        WebResourceRequest req = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, a) ->
                        m.getName().equals("getUrl") ? Uri.parse(url)
                        : m.getName().equals("getRequestHeaders") ? Collections.emptyMap()
                        : m.getReturnType() == boolean.class ? (Object) false : "GET");
        return shadowOf(webView()).getWebViewClient().shouldInterceptRequest(webView(), req);
    }

    private Plugin plugin() {
        return app.get().getBridge().getPlugin("XoriguerMigra").getInstance();
    }

    @Test
    public void recullDesaAbocaIAcaba() throws Exception {
        engega();
        assertEquals(0, estat());
        crida("XoriguerMigraAndroid", "recull");
        assertEquals(1, estat());
        // The old page appears as the last load only after the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGINA_VELLA, shadowOf(webView()).getLastLoadedUrl());
        // A second recull while collecting keeps state 1.
        crida("XoriguerMigraAndroid", "recull");
        assertEquals(1, estat());

        String html = new String(demana(PAGINA_VELLA).getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html.contains("XoriguerMigraAndroid.desa(JSON.stringify(d))"));
        assertTrue(html.contains("location.replace(\"https:\\/\\/apps.example\")"));
        // Only the migration page itself is intercepted; null leaves other requests on that host
        // to normal loading.
        assertNull(demana("https://old-site.example/altra.html"));
        // FALSE lets the WebView load the old page itself; null means the plugin makes no decision
        // for other URLs.
        assertEquals(Boolean.FALSE, plugin().shouldOverrideLoad(Uri.parse(PAGINA_VELLA)));
        assertNull(plugin().shouldOverrideLoad(Uri.parse("https://old-site.example/")));

        // Before desa, the stored data reads as an empty JSON object.
        assertEquals("{}", crida("XoriguerMigraAndroid", "dades"));
        crida("XoriguerMigraAndroid", "desa", "{\"nota\":\"hola\"}");
        assertEquals(2, estat());
        assertEquals("{\"nota\":\"hola\"}", crida("XoriguerMigraAndroid", "dades"));
        crida("XoriguerMigraAndroid", "acaba");
        assertEquals(3, estat());
        // acaba deletes the saved data file from the app's files folder.
        assertFalse(new File(context().getFilesDir(), "migracio-localstorage.json").exists());
        // Once finished, six more seconds load nothing new, so the timeout for an unanswered
        // migration does not fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(PAGINA_VELLA, shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void senseRecullEnSisSegonsEsDonaPerFeta() throws Exception {
        engega();
        crida("XoriguerMigraAndroid", "recull");
        // Six seconds without desa end the migration at 3 and send the WebView back to the app's
        // page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(3, estat());
        assertEquals("https://apps.example", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void unReiniciARecullTornaARes() throws Exception {
        // A stored state of 1 means a previous run stopped mid-collection; starting again resets
        // it to 0.
        prefs("xoriguer_migra").edit().putInt("estat", 1).commit();
        engega();
        assertEquals(0, estat());
    }

    @Test
    public void unCopFetaNoSInstallaRes() {
        prefs("xoriguer_migra").edit().putInt("estat", 3).commit();
        engega();
        assertNull(shadowOf(webView()).getJavascriptInterface("XoriguerMigraAndroid"));
        // At state 3 the plugin's own client is not installed, so Capacitor's plain
        // BridgeWebViewClient remains.
        assertEquals(BridgeWebViewClient.class, shadowOf(webView()).getWebViewClient().getClass());
    }

    /** Capacitor's page-loaded event; under Robolectric the WebView never reports progress 100. */
    @SuppressWarnings("unchecked")
    private String carrega(String url) throws Exception {
        webView().loadUrl(url);
        // Calls each listener's onPageLoaded by hand, then returns the last script evaluated,
        // which is what the plugins injected for that URL.
        Method m = Bridge.class.getDeclaredMethod("getWebViewListeners");
        m.setAccessible(true);
        for (WebViewListener l : (List<WebViewListener>) m.invoke(app.get().getBridge())) l.onPageLoaded(webView());
        return shadowOf(webView()).getLastEvaluatedJavascript();
    }

    @Test
    public void elScriptEsPosaNomesALaWebNova() throws Exception {
        engega();
        String altra = carrega("https://altra.example/");
        // Any site gets the XoriguerAndroid script, but the migration object is added only on the
        // app's own host.
        assertTrue(altra.contains("window.XoriguerAndroid"));
        assertFalse(altra.contains("XoriguerMigraAndroid"));
        assertTrue(carrega("https://apps.example/").contains("window.XoriguerMigraAndroid"));
    }
}
