/*
 * Blocks the app when its installed version code is below apk_minim. A background thread fetches
 * the version JSON through AvisApk and compares the two codes. If an update is needed, it posts a
 * non-cancelable dialog on the UI thread whose only button opens the apk link and closes the
 * activity. Any failure in the fetch or the package lookup leaves the app running.
 */
package cat.xoriguer.papers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import org.json.JSONObject;

/**
 * Actualització obligatòria: per sota de la versió mínima del servidor («apk_minim» del mateix
 * versio.json que llegeix AvisApk), l'app no es pot fer servir fins que s'actualitza.
 */
public final class XoriguerObliga {

    private XoriguerObliga() {}

    public static void comprova(Activity a, String app) {
        new Thread(() -> {
            try {
                JSONObject j = AvisApk.versio(a, app);
                long minim = j.optLong("apk_minim", 0);
                String apk = j.optString("apk", "");
                PackageInfo pi = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
                // A missing apk_minim reads as 0, so any code passes, and without an apk link
                // there is nothing to offer. For example, a minimum of 2 against an installed 1
                // shows the dialog, while 1 against 1 does not.
                if (AvisApk.codiInstal(a, pi) >= minim || apk.isEmpty()) return;
                String versio = j.optString("apk_versio", "");
                String nom = a.getApplicationInfo().loadLabel(a.getPackageManager()).toString();
                a.runOnUiThread(() -> {
                    // The activity may have closed while the request ran off the UI thread.
                    if (a.isFinishing()) return;
                    new AlertDialog.Builder(a)
                        .setTitle(AvisApk.t("titol"))
                        .setMessage(AvisApk.t("text", versio, nom).replace("  ", " "))
                        .setCancelable(false)
                        .setPositiveButton(AvisApk.t("baixa"), (d, w) -> {
                            try { a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apk))); }
                            catch (Exception ignored) {}
                            // The activity finishes even when no app could open the link, so the
                            // block still holds.
                            a.finish();
                        })
                        .show();
                });
            } catch (Exception e) {
                // Sense servidor o sense fitxer vàlid, l'app segueix.
            }
        }).start();
    }
}
