package cat.xoriguer.papers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

public final class AvisApk {

    /** Acció per demanar una comprovació d'actualitzacions. */
    public static final String ACCIO = "cat.xoriguer.BUSCA_ACTUALITZACIO";

    /**
     * Minimum gap between automatic checks, in milliseconds: 20 hours. Manual checks ignore it.
     */
    private static final long CADA = 20L * 60 * 60 * 1000;

    private AvisApk() {}

    // --- Idioma ---
    // Si no s'ha posat, es recorda l'últim idioma conegut i, en última instància, el del sistema.
    private static volatile String idioma = null;

    /**
     * Null or empty leaves the current language unchanged. It is stored lowercased so llengua()
     * matches regardless of case, and persisted so comprova can restore it on a later start.
     */
    public static void posaIdioma(Context context, String idioma) {
        if (idioma == null || idioma.isEmpty()) return;
        AvisApk.idioma = idioma.toLowerCase(Locale.ROOT);
        if (context != null) {
            context.getSharedPreferences("avis_apk", Context.MODE_PRIVATE)
                   .edit().putString("idioma", AvisApk.idioma).apply();
        }
    }

    /**
     * Only "ca", "es" and "fr" have texts; any other code, including the system one, maps to "en".
     */
    private static String llengua() {
        String l = (idioma != null) ? idioma : Locale.getDefault().getLanguage();
        // Sense traducció pròpia, l'anglès.
        return (l.equals("ca") || l.equals("es") || l.equals("fr")) ? l : "en";
    }

    /**
     * Unknown keys, "error" among them, fall to the default branch. String.format runs only when
     * arguments are given.
     */
    static String t(String clau, Object... args) {
        String l = llengua();
        String s;
        switch (clau) {
            case "titol":
                if      (l.equals("ca")) s = "Hi ha una versió nova";
                else if (l.equals("es")) s = "Hay una versión nueva";
                else if (l.equals("fr")) s = "Une nouvelle version est disponible";
                else                     s = "A new version is available";
                break;
            case "text":
                if      (l.equals("ca")) s = "Hi ha la versió %s de %s. Baixa-la i instal·la-la per sobre: no es perd res.";
                else if (l.equals("es")) s = "Hay la versión %s de %s. Descárgala e instálala encima: no se pierde nada.";
                else if (l.equals("fr")) s = "La version %s de %s est disponible. Téléchargez-la et installez-la par-dessus : rien n'est perdu.";
                else                     s = "Version %s of %s is available. Download it and install it over the current one: nothing is lost.";
                break;
            case "baixa":
                if      (l.equals("ca")) s = "Baixa-la";
                else if (l.equals("es")) s = "Descargarla";
                else if (l.equals("fr")) s = "Télécharger";
                else                     s = "Download";
                break;
            case "tard":
                if      (l.equals("ca")) s = "Més tard";
                else if (l.equals("es")) s = "Más tarde";
                else if (l.equals("fr")) s = "Plus tard";
                else                     s = "Later";
                break;
            case "buscant":
                if      (l.equals("ca")) s = "Buscant actualitzacions…";
                else if (l.equals("es")) s = "Buscando actualizaciones…";
                else if (l.equals("fr")) s = "Recherche de mises à jour…";
                else                     s = "Checking for updates…";
                break;
            case "darrera":
                if      (l.equals("ca")) s = "Ja tens la darrera versió (%s).";
                else if (l.equals("es")) s = "Ya tienes la última versión (%s).";
                else if (l.equals("fr")) s = "Vous avez déjà la dernière version (%s).";
                else                     s = "You already have the latest version (%s).";
                break;
            default: // error
                if      (l.equals("ca")) s = "No s'ha pogut comprovar. Tens connexió a Internet?";
                else if (l.equals("es")) s = "No se ha podido comprobar. ¿Tienes conexión a Internet?";
                else if (l.equals("fr")) s = "Impossible de vérifier. Êtes-vous connecté à Internet ?";
                else                     s = "Couldn't check. Are you connected to the Internet?";
                break;
        }
        return args.length > 0 ? String.format(s, args) : s;
    }

    /** Toast llarg, mostrat des de qualsevol fil. */
    private static void toast(Activity a, String text) {
        // comprova calls this from its background thread as well as the UI thread.
        a.runOnUiThread(() ->
            Toast.makeText(a, text, Toast.LENGTH_LONG).show());
    }

    /** versionCode de la versió instal·lada. */
    @SuppressWarnings("deprecation")
    static long codiInstal(Context c, PackageInfo pi) {
        // getLongVersionCode exists only from API 28; older releases have only the int
        // versionCode.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? pi.getLongVersionCode() : pi.versionCode;
    }

    /** versio.json de l'app al servidor de versions, el de la clau «servidor» de les preferències. */
    static JSONObject versio(Context a, String app) throws Exception {
        String servidor = a.getSharedPreferences("avis_apk", Context.MODE_PRIVATE)
                           .getString("servidor", "https://apps.example");
        URL url = new URL(servidor + "/versions/" + app + "/versio.json");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.setUseCaches(false);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An HTTP error status throws here and lands in the caller's catch.
        try (InputStream in = conn.getInputStream()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
        return new JSONObject(out.toString("UTF-8"));
    }

    // manual = l'ha demanat l'usuari (avisa que busca, diu si ja s'és a la darrera,
    // i no fa cas del cooldown ni del «més tard»). En l'automàtica, en canvi, calla si no hi ha res.
    public static void comprova(Activity a, boolean manual) {
        if (a == null) return;
        SharedPreferences p = a.getSharedPreferences("avis_apk", Context.MODE_PRIVATE);
        // Si encara no s'ha posat l'idioma, es recupera el guardat.
        if (idioma == null) idioma = p.getString("idioma", null);
        long ara = System.currentTimeMillis();
        // A missing "ultima" reads as 0, so the first automatic check always runs. The timestamp
        // is stored before the request, so a failed automatic check still waits a full CADA.
        if (!manual && ara - p.getLong("ultima", 0) < CADA) return;
        p.edit().putLong("ultima", ara).apply();
        if (manual) toast(a, t("buscant"));

        // Network I/O is not allowed on the UI thread.
        new Thread(() -> {
            try {
                String pkg = a.getPackageName();
                // The last package segment names the server folder, e.g. cat.xoriguer.papers gives
                // .../versions/papers/versio.json.
                String app = pkg.substring(pkg.lastIndexOf('.') + 1);
                JSONObject j = versio(a, app);
                // Missing fields become 0 and "", which the test on the UI thread treats as no
                // update.
                long nou = j.optLong("apk_codi", 0);
                String apk = j.optString("apk", "");
                PackageInfo pi = a.getPackageManager().getPackageInfo(pkg, 0);
                long meu = codiInstal(a, pi);
                String versio = j.optString("apk_versio", "");
                String nom = a.getApplicationInfo().loadLabel(a.getPackageManager()).toString();

                // Dialogs and toasts must be built on the UI thread.
                a.runOnUiThread(() -> {
                    if (nou > meu && !apk.isEmpty()) {
                        // Auto: «No la tornis a mostrar fins que surti una versió més nova». És la
                        // pròpia comparació nou>meu la que ho garanteix: quan l'usuari instal·la,
                        // meu passa a ser nou i el cartell deixa de sortir sol.
                        if (!manual && p.getLong("tancada", 0) == nou) return;
                        // A finishing activity can no longer host the dialog.
                        if (a.isFinishing()) return;
                        // With an empty apk_versio the text gets two adjacent spaces, e.g. "versió
                        // de", which the replace collapses to one.
                        new AlertDialog.Builder(a)
                            .setTitle(t("titol"))
                            .setMessage(t("text", versio, nom).replace("  ", " "))
                            .setPositiveButton(t("baixa"), (d, w) -> {
                                // The URL is opened as given; with no handler or a bad URI the
                                // exception is swallowed and the dialog just closes.
                                try { a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apk))); }
                                catch (Exception ignored) {}
                            })
                            .setNegativeButton(t("tard"), (d, w) -> p.edit().putLong("tancada", nou).apply())
                            .show();
                    } else if (manual) {
                        // Shows the installed versionName, not the server's apk_versio.
                        toast(a, t("darrera", pi.versionName));
                    }
                });
            } catch (Exception e) {
                if (manual) toast(a, t("error"));
                // Automàtic: sense connexió o sense fitxer al servidor, calla fins al proper cop.
            }
        }).start();
    }
}
