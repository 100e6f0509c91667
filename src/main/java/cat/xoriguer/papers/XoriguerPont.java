/*
 * Connects the web page in the Capacitor WebView to Android through a JavaScript object, whose
 * methods save base64 files to Downloads, share files or text through the system chooser, report
 * and request notification permission, and post notifications. load() registers that object,
 * injects a bundled script, and starts an AvisApk update check unless a plugin named
 * XoriguerActualitza is present. Saved files pass through mimeDe and then desaFitxer, and every
 * intent is started through obre on the UI thread. The outcomes are reported as toasts through
 * avis. The only mutable state is the notification id counter.
 */
package cat.xoriguer.papers;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Plugin;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;

/**
 * Pont JS/natiu de Xoriguer:
 * comparteix fitxers/text, desa fitxers a Baixades i notificacions des del web.
 */
@CapacitorPlugin(name = "XoriguerPont")
public class XoriguerPont extends Plugin {

    /**
     * Channel id used for every notification. notifica creates the channel under this id the first
     * time and reuses it afterwards.
     */
    private static final String CANAL = "avisos";
    /**
     * Next notification id. It is incremented on every notifica call, so each notification gets
     * its own id and does not replace the previous one.
     */
    private int idNotif = 1;

    // El web crida XoriguerAndroid.xxx directament; la part nativa viu aquí.
    @Override
    public void load() {
        WebView wv = getBridge().getWebView();
        // Page JavaScript reaches the Pont methods under the name XoriguerAndroid. Those calls
        // arrive on a WebView background thread, which is why UI work below is posted with
        // runOnUiThread.
        wv.addJavascriptInterface(new Pont(), "XoriguerAndroid");
        String js = llegeixAsset("xoriguer-pont.js");
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // Injecció a l'inici de cada document, si la WebView ho admet
            WebViewCompat.addDocumentStartJavaScript(wv, js, Collections.singleton("*"));
        }
        // A més, injecció un cop la pàgina ha carregat. Capacitor canvia la llista d'oients del pont
        // després dels load() dels plugins: l'oient s'hi afegeix quan el pont ja és creat.
        new Handler(Looper.getMainLooper()).post(() -> getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView webView) {
                // Runs after every finished page load, including reloads and navigations, and
                // ignores the script's result.
                webView.evaluateJavascript(js, null);
            }
        }));
        // Comprovació d'actualitzacions amb AvisApk
        if (teAvisApk()) {
            Intent i = getActivity().getIntent();
            // An intent whose action is AvisApk.ACCIO marks a launch from the update shortcut. For
            // that launch the automatic check (second argument false) is skipped, because the
            // manual check (true) runs instead.
            boolean drecera = i != null && AvisApk.ACCIO.equals(i.getAction());
            // BridgeActivity passa també l'intent d'inici a handleOnNewIntent, que fa la manual.
            if (!drecera) AvisApk.comprova(getActivity(), false);
        }
    }

    private boolean teAvisApk() {
        // AvisApk counts as active only when the bridge has no plugin registered as
        // XoriguerActualitza. The same test gates the start-up check, the shortcut and the web
        // button.
        return getBridge().getPlugin("XoriguerActualitza") == null;
    }

    // Amb l'app ja oberta, la drecera d'actualització arriba per aquí
    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        // Only the shortcut action triggers a manual check. Other intents, or any intent while
        // AvisApk is inactive, cause nothing here.
        if (teAvisApk() && intent != null && AvisApk.ACCIO.equals(intent.getAction())) {
            AvisApk.comprova(getActivity(), true);
        }
    }

    /**
     * Reads the whole asset in 8 KB chunks and decodes it as UTF-8. Any failure, such as a missing
     * asset, returns an empty string instead of throwing, so load() carries on.
     */
    private String llegeixAsset(String nom) {
        try (InputStream in = getContext().getAssets().open(nom)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            while ((n = in.read(b)) > 0) out.write(b, 0, n);
            return out.toString("UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private void avis(String text) {
        // Toasts must be shown on the UI thread, but callers here run on the JavaScript bridge
        // thread.
        getActivity().runOnUiThread(() ->
                Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show());
    }

    // Tipus MIME per al fitxer: el donat si n'hi ha; si no,
    // derivat de l'extensió (amb .ics com a text/calendar)
    private static String mimeDe(String nom, String mimeDonat) {
        // Parameters after ';' are dropped; for example "text/calendar; charset=utf-8" becomes
        // "text/calendar".
        if (mimeDonat != null && !mimeDonat.isEmpty()) return mimeDonat.split(";")[0].trim();
        // getFileExtensionFromUrl parses its argument as a URL, so spaces are replaced first; for
        // example "cita 1.ics" is looked up as "cita_1.ics", giving "ics".
        String ext = MimeTypeMap.getFileExtensionFromUrl(nom.replace(' ', '_'));
        String m = ext == null ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        // .ics is checked separately in case the platform map has no entry for it. Anything still
        // unknown becomes application/octet-stream.
        if (m == null && nom.toLowerCase().endsWith(".ics")) m = "text/calendar";
        return m != null ? m : "application/octet-stream";
    }

    // Escriu un fitxer a Baixades (o a la carpeta de l'app abans d'Android 10)
    // i en retorna l'Uri per poder-lo obrir o compartir
    private Uri desaFitxer(String nom, String mime, byte[] dades) throws Exception {
        Context c = getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Downloads.DISPLAY_NAME, nom);
            v.put(MediaStore.Downloads.MIME_TYPE, mime);
            // IS_PENDING stays 1 while the bytes are written and is set back to 0 afterwards, so
            // the entry is marked complete only once the data is in place.
            v.put(MediaStore.Downloads.IS_PENDING, 1);
            Uri uri = c.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
            // A null Uri from insert becomes an exception, so callers report the failure through
            // their catch.
            if (uri == null) throw new Exception("MediaStore");
            try (OutputStream o = c.getContentResolver().openOutputStream(uri)) { o.write(dades); }
            v.clear();
            v.put(MediaStore.Downloads.IS_PENDING, 0);
            c.getContentResolver().update(uri, v, null, null);
            return uri;
        }
        // Before Android 10 the file goes to the app's external Downloads folder, or to internal
        // files when that folder is unavailable. An existing file with the same name is
        // overwritten.
        File dir = c.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) dir = c.getFilesDir();
        File f = new File(dir, nom);
        String base = dir.getCanonicalPath();
        // Rejects names whose canonical path leaves dir; for example, with dir /x/Download, the
        // name "../a" resolves to /x/a and throws. The appended separator keeps /x/Download2 from
        // passing as inside /x/Download.
        if (!f.getCanonicalPath().startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
            throw new Exception("Nom de fitxer no vàlid");
        }
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(dades); }
        // The file is exposed as a content Uri under the authority package name + ".fileprovider",
        // so another app can read it with the grant added in obre.
        return FileProvider.getUriForFile(
                c, c.getPackageName() + ".fileprovider", f);
    }

    // Concedeix la lectura de l'Uri i engega l'Intent al fil de la UI
    private void obre(Intent i) {
        // The read grant lets the receiving app open the MediaStore or FileProvider Uri. For a
        // chooser, the flag is set on the chooser intent itself.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getActivity().runOnUiThread(() -> {
            try {
                getActivity().startActivity(i);
            } catch (ActivityNotFoundException ignored) {
                // Cap app que ho pugui obrir: no diem res.
            }
        });
    }

    /** Interfície cridada des del JS web com a window.XoriguerAndroid.xxx(). */
    private class Pont {

        // Desa el fitxer i, si és un calendari o un PDF, l'obre
        @JavascriptInterface
        public void desa(String nom, String mime, String b64) {
            try {
                // Any failure in decoding, MIME detection or writing lands in the catch and shows
                // the failure toast. The success toast comes before the viewer is opened.
                String m = mimeDe(nom, mime);
                Uri uri = desaFitxer(nom, m, Base64.decode(b64, Base64.DEFAULT));
                avis("Desat a Baixades: " + nom);
                // Only calendars and PDFs are opened in a viewer after saving; other types are
                // only saved.
                if (m.equals("text/calendar") || m.equals("application/pdf")) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setDataAndType(uri, m);
                    obre(i);
                }
            } catch (Exception e) {
                avis("No s'ha pogut desar " + nom);
            }
        }

        // Comparteix fitxers pel full de compartició del sistema.
        // Cada element del JSON és [nom, mime, base64].
        @JavascriptInterface
        public void comparteixFitxers(String fitxersJson, String titol) {
            try {
                JSONArray l = new JSONArray(fitxersJson);
                ArrayList<Uri> uris = new ArrayList<>();
                String tipus = null;
                // Every file is saved to Downloads before sharing, so sharing also leaves copies
                // there. A failure on any file aborts the whole share.
                for (int k = 0; k < l.length(); k++) {
                    JSONArray f = l.getJSONArray(k);
                    String nom = f.getString(0);
                    String m = mimeDe(nom, f.getString(1));
                    uris.add(desaFitxer(nom, m, Base64.decode(f.getString(2), Base64.DEFAULT)));
                    // Fitxers amb MIME diferents comparteixen tipus genèric
                    tipus = (tipus == null || tipus.equals(m)) ? m : "*/*";
                }
                Intent i;
                // One Uri uses ACTION_SEND with a single stream, and anything else uses
                // ACTION_SEND_MULTIPLE. An empty JSON array reaches the second branch with no
                // streams and a null type.
                if (uris.size() == 1) {
                    i = new Intent(Intent.ACTION_SEND);
                    i.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                } else {
                    i = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                }
                i.setType(tipus);
                // An empty title adds no subject and leaves the chooser without a title.
                if (!titol.isEmpty()) i.putExtra(Intent.EXTRA_SUBJECT, titol);
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                obre(Intent.createChooser(i, titol.isEmpty() ? null : titol));
            } catch (Exception e) {
                avis("No s'ha pogut compartir");
            }
        }

        // Comparteix text pel full de compartició del sistema (text/plain)
        @JavascriptInterface
        public void comparteixText(String titol, String text) {
            // The text travels inline as EXTRA_TEXT, so nothing is saved to storage.
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, text);
            if (!titol.isEmpty()) i.putExtra(Intent.EXTRA_SUBJECT, titol);
            obre(Intent.createChooser(i, titol.isEmpty() ? null : titol));
        }

        // -- Notificacions --

        @JavascriptInterface
        public String permisNotif() {
            // Returns the web Notification.permission words. Below Android 13, or once
            // POST_NOTIFICATIONS is granted, the answer comes from areNotificationsEnabled. When
            // the permission is missing, it returns "default" until demanaNotif has stored the
            // "demanat" flag, then "denied".
            Context c = getContext();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS)
                            != PackageManager.PERMISSION_GRANTED) {
                return c.getSharedPreferences("pont", Context.MODE_PRIVATE)
                        .getBoolean("demanat", false) ? "denied" : "default";
            }
            return NotificationManagerCompat.from(c).areNotificationsEnabled() ? "granted" : "denied";
        }

        @JavascriptInterface
        public void demanaNotif() {
            Activity a = getActivity();
            // Below Android 13 there is no runtime permission to request, so nothing happens. The
            // flag is stored before the dialog appears and regardless of the user's answer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Recordem que ja ho hem demanat, per distingir "default" de "denied"
                a.getSharedPreferences("pont", Context.MODE_PRIVATE)
                        .edit().putBoolean("demanat", true).apply();
                // Posted to the UI thread because this method is called from the JavaScript bridge
                // thread.
                a.runOnUiThread(() -> ActivityCompat.requestPermissions(a,
                        new String[]{ Manifest.permission.POST_NOTIFICATIONS }, 4711));
            }
        }

        @JavascriptInterface
        public void notifica(String titol, String text) {
            Context c = getContext();
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            // Un únic canal per a tots els avisos
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    nm.getNotificationChannel(CANAL) == null) {
                nm.createNotificationChannel(new NotificationChannel(
                        CANAL, "Avisos", NotificationManager.IMPORTANCE_HIGH));
            }
            // Un clic obre l'app
            Intent obrir = c.getPackageManager()
                    .getLaunchIntentForPackage(c.getPackageName());
            PendingIntent pi = PendingIntent.getActivity(c, 0, obrir,
                    PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder b = new NotificationCompat.Builder(c, CANAL)
                    .setSmallIcon(c.getApplicationInfo().icon)
                    .setContentTitle(titol).setContentText(text)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setPriority(NotificationCompat.PRIORITY_HIGH).setAutoCancel(true)
                    .setContentIntent(pi);
            try {
                // The id is incremented even when posting fails. A SecurityException, raised when
                // permission is missing, is ignored.
                NotificationManagerCompat.from(c).notify(idNotif++, b.build());
            } catch (SecurityException ignored) {
                // Sense permís: no es mostra res
            }
        }

        @JavascriptInterface
        public void error(String missatge) {
            avis("Error: " + missatge);
        }

        // El web mostra el botó "actualitza l'app" només si AvisApk és actiu
        @JavascriptInterface
        public boolean teBotoActualitza() {
            // Uses the same test as load() and handleOnNewIntent, so the button appears exactly
            // when AvisApk is active.
            return teAvisApk();
        }

        // El botó "actualitza l'app": cerca una versió nova
        @JavascriptInterface
        public void buscaActualitzacio() {
            // Runs the manual check (second argument true) without testing teAvisApk itself, so
            // hiding the button relies on teBotoActualitza.
            AvisApk.comprova(getActivity(), true);
        }
    }
}
