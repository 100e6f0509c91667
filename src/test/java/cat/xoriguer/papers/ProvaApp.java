/*
 * Base class for the Robolectric tests. Before each test it registers a WebView package, starts a
 * local HTTP server over a temporary folder on a free port, and writes that address under servidor
 * in the avis_apk preferences; the server is stopped after the test. Tests publish versio.json
 * into the folder, start MainActivity with engega, call the page's JavaScript objects through
 * crida, and wait with espera for work posted to the main looper.
 */
package cat.xoriguer.papers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import stubs.ServidorVersions;

/** The app as Android starts it, with the versions server's stand-in behind the "servidor" setting. */
@RunWith(RobolectricTestRunner.class)
public abstract class ProvaApp {

    @Rule public TemporaryFolder carpeta = new TemporaryFolder();
    protected HttpServer servidor;
    protected ActivityController<MainActivity> app;

    @Before
    public void prepara() throws Exception {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Port 0 lets the system pick a free port, which is read back from getAddress.
        servidor = ServidorVersions.engega(0, carpeta.getRoot().toPath());
        // commit writes synchronously, so the address is stored before engega starts the app.
        prefs("avis_apk").edit()
                .putString("servidor", "http://127.0.0.1:" + servidor.getAddress().getPort()).commit();
    }

    @After
    public void para() {
        servidor.stop(0);
    }

    protected static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences prefs(String nom) {
        return context().getSharedPreferences(nom, Context.MODE_PRIVATE);
    }

    /** Publishes versio.json for the app on the stand-in server. */
    protected void publica(String json) throws Exception {
        // The served path is versions/papers/versio.json, so the app name requested here is
        // papers.
        Path f = carpeta.getRoot().toPath().resolve("versions/papers/versio.json");
        Files.createDirectories(f.getParent());
        Files.write(f, json.getBytes(StandardCharsets.UTF_8));
    }

    protected MainActivity engega(Intent intent) {
        // setup runs the create-to-visible lifecycle, so the activity is fully running when it is
        // returned.
        app = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return app.get();
    }

    protected MainActivity engega() {
        return engega(new Intent(Intent.ACTION_MAIN));
    }

    protected WebView webView() {
        return app.get().getBridge().getWebView();
    }

    /** Calls a method of an object that a plugin added to the WebView, as the page does. */
    protected Object crida(String objecte, String metode, Object... args) throws Exception {
        Object o = shadowOf(webView()).getJavascriptInterface(objecte);
        for (Method m : o.getClass().getMethods()) {
            // Only the name and the argument count are matched, so two overloads with the same
            // count would give whichever getMethods lists first.
            if (m.getName().equals(metode) && m.getParameterCount() == args.length) {
                // setAccessible lets the call through even when the object's class is not public.
                m.setAccessible(true);
                return m.invoke(o, args);
            }
        }
        throw new NoSuchMethodException(metode);
    }

    /** Runs the main looper until the condition holds, for up to five seconds. */
    protected static boolean espera(BooleanSupplier condicio) throws InterruptedException {
        // 100 rounds of 50 ms make the five seconds. It returns false instead of failing, so
        // callers that ignore the result use it only to drain the looper.
        for (int k = 0; k < 100; k++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicio.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }
}
