package cat.xoriguer.papers;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.Plugin;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONObject;

/**
 * Porta el localStorage de l'origen vell a l'origen nou de l'app.
 *
 * Itinerari:
 *   1) A la web nova, el JS injectat troba l'estat inicial i demana el recull: el WebView carrega
 *      una pàgina de l'origen vell, que se serveix des del propi dispositiu.
 *   2) Aquesta pàgina llegeix tot el localStorage de l'origen vell, el passa a la capa nativa,
 *      que el desa a un fitxer privat, i torna a l'adreça de l'app.
 *   3) A la web nova, el mateix JS hi aboca les claus que encara no hi són i recarrega una vegada.
 * Si el recull no arriba en 6 segons o no es pot desar, la migració es dona per acabada.
 * Les dades que ja hi ha a l'origen nou es respecten: no se sobreescriuen.
 */
@CapacitorPlugin(name = "XoriguerMigra")
public class XoriguerMigra extends Plugin {

    /**
     * VELL is a bare host compared with Uri.getHost(); NOU keeps the scheme because it is also
     * used as an origin rule.
     */
    private static final String VELL = "old-site.example";   // origen del recull
    private static final String CAMI = "/__migra__.html";
    private static final String NOU  = "https://apps.example";

    // estat (el desa la capa nativa: sobreviu recàrregues i reinicis)
    private static final int RES = 0, RECULL = 1, ABOCA = 2, FET = 3;
    private SharedPreferences prefs;

    private File fitxer() { return new File(getContext().getFilesDir(), "migracio-localstorage.json"); }
    /**
     * A missing key reads as RES, so a fresh install starts a collection.
     */
    private int  estat()  { return prefs.getInt("estat", RES); }
    /**
     * apply() writes to disk later, but reads through the same prefs see the new value at once.
     */
    private void estat(int e) { prefs.edit().putInt("estat", e).apply(); }

    // El JS injectat: només actua en la web nova, i només si l'estat de la capa nativa ho demana.
    // Idempotent i sense pèrdua de dades si en falla algun tros.
    private static final String JS_NOU =
        "(function(){" +
        "var M=window.XoriguerMigraAndroid;if(!M||window.__xoriguerMigra)return;window.__xoriguerMigra=1;" +
        "var e=M.estat();" +
        "if(e==0){M.recull();return;}" +
        "if(e==2){" +
          "var d={};try{d=JSON.parse(M.dades()||'{}');}catch(x){}" +
          "var n=0;for(var k in d){try{if(localStorage.getItem(k)===null){localStorage.setItem(k,d[k]);n++;}}catch(x){}}" +
          "M.acaba();" +
          "if(n&&document.readyState!=='loading')location.reload();" +
        "}})();";

    @Override
    public void load() {
        prefs = getContext().getSharedPreferences("xoriguer_migra", Context.MODE_PRIVATE);

        // With FET nothing is installed, so the standard client and no injected script stay in
        // place.
        if (estat() == FET) return; // migració ja feta: res a fer, i res a tocar

        // Un recull que no va arribar a acabar (app tancada a mig camí) es torna a intentar.
        if (estat() == RECULL) estat(RES);

        Bridge bridge = getBridge();
        WebView wv = bridge.getWebView();
        // The name must match XoriguerMigraAndroid in both scripts.
        wv.addJavascriptInterface(new Pont(), "XoriguerMigraAndroid");

        // La pàgina de l'origen vell es resol amb un WebResourceResponse generat en el propi
        // dispositiu; la resta de navegació es comporta com el BridgeWebViewClient estàndard.
        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                Uri u = req.getUrl();
                // Host and path must both match; anything else on the old host goes through the
                // standard client.
                if (VELL.equals(u.getHost()) && CAMI.equals(u.getPath()))
                    return paginaLectura();
                return super.shouldInterceptRequest(view, req);
            }
        });

        // JS_NOU sets window.__xoriguerMigra so it runs once per page, copies only keys whose
        // getItem is null, and reloads only if it copied something; after acaba the state is FET
        // and a rerun does nothing.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // S'executa abans que res de la web.
            WebViewCompat.addDocumentStartJavaScript(wv, JS_NOU,
                Collections.singleton(NOU));
        } else {
            // Alternativa: s'executa en acabar la càrrega de la web nova. L'oient s'afegeix quan el
            // pont ja és creat, com a XoriguerPont.
            new Handler(Looper.getMainLooper()).post(() -> bridge.addWebViewListener(new WebViewListener() {
                @Override
                public void onPageLoaded(WebView view) {
                    String host = view.getUrl() == null ? "" : Uri.parse(view.getUrl()).getHost();
                    // Stripping the scheme from NOU gives the bare host, e.g. "apps.example".
                    if (NOU.replace("https://", "").equals(host))
                        view.evaluateJavascript(JS_NOU, null);
                }
            }));
        }
    }

    @Override
    public Boolean shouldOverrideLoad(Uri url) {
        // La pàgina de l'origen vell es carrega dins del WebView; la resta, com sempre.
        if (VELL.equals(url.getHost()) && CAMI.equals(url.getPath())) return false;
        return null;
    }

    /** Pàgina de l'origen vell: passa el localStorage a la capa nativa i torna a l'app. */
    private WebResourceResponse paginaLectura() {
        // JSONObject.quote turns the address into a JavaScript string literal with quotes and
        // slashes escaped.
        String desti = getBridge().getAppUrl(); // l'adreça de l'app
        String html =
            "<!doctype html><html><head><meta charset=\"utf-8\">" +
            "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"></head>" +
            "<body style=\"margin:0;background:#1E2A3B\"><script>" +
            "var d={};try{for(var i=0;i<localStorage.length;i++){var k=localStorage.key(i);d[k]=localStorage.getItem(k);}}catch(e){}" +
            "try{XoriguerMigraAndroid.desa(JSON.stringify(d));}catch(e){}" +
            "location.replace(" + JSONObject.quote(desti) + ");" +
            "</script></body></html>";
        WebResourceResponse r = new WebResourceResponse("text/html", "utf-8",
                new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
        r.setStatusCodeAndReasonPhrase(200, "OK");
        r.setResponseHeaders(Collections.singletonMap("Cache-Control", "no-store"));
        return r;
    }

    private class Pont {
        @JavascriptInterface
        public int estat() { return XoriguerMigra.this.estat(); }

        @JavascriptInterface // cridat des de la web nova
        public void recull() {
            // Repeated calls, e.g. the script rerunning on a reload while RECULL, start nothing
            // new.
            if (estat() != RES) return; // només el primer recull, i només des de l'estat net
            XoriguerMigra.this.estat(RECULL);
            // JavascriptInterface methods run off the main thread; WebView calls must be posted to
            // it.
            Handler h = new Handler(Looper.getMainLooper());
            h.post(() -> getBridge().getWebView().loadUrl("https://" + VELL + CAMI));
            // si el recull no ha arribat a temps, es dona per acabada i es torna a l'app
            h.postDelayed(() -> {
                // After 6000 ms this acts only if desa never moved the state on.
                if (estat() == RECULL) { XoriguerMigra.this.estat(FET); getBridge().getWebView().loadUrl(getBridge().getAppUrl()); }
            }, 6000);
        }

        @JavascriptInterface // cridat des de la pàgina vella: desa el recull a disc
        public void desa(String json) {
            // Late or repeated calls are ignored, including after the timeout has set FET.
            if (estat() != RECULL) return;
            try (FileOutputStream f = new FileOutputStream(fitxer())) {
                f.write(json.getBytes(StandardCharsets.UTF_8));
                // The state advances only after the whole write succeeds.
                XoriguerMigra.this.estat(ABOCA);
            } catch (Exception e) {
                XoriguerMigra.this.estat(FET); // sense disc per desar-hi no hi ha millora possible; es queda la web
            }
        }

        @JavascriptInterface // cridat des de la web nova (fil JS del propi WebView)
        public String dades() {
            // Outside ABOCA, or on a read error, the script gets "{}" and copies nothing.
            if (estat() != ABOCA) return "{}";
            File f = fitxer();
            try (FileInputStream in = new FileInputStream(f)) {
                byte[] b = new byte[(int) f.length()];
                int off = 0, n;
                while (off < b.length && (n = in.read(b, off, b.length - off)) >= 0) off += n;
                return new String(b, 0, off, StandardCharsets.UTF_8);
            } catch (Exception e) {
                return "{}";
            }
        }

        @JavascriptInterface // cridat des de la web nova, un cop abocat
        public void acaba() {
            // FET is set before the delete, so a failed delete cannot restart the migration.
            XoriguerMigra.this.estat(FET);
            fitxer().delete();
        }
    }
}
