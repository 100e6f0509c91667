/*
 * Tests the update notices driven by versio.json on the local server. It covers the automatic
 * notice on start and when it stays quiet, the manual check from the page and from the shortcut or
 * a new intent, the language of the texts, and the forced update below apk_minim. Checks finish on
 * other threads, so helpers poll the main looper with espera, or sleep a fixed second before
 * asserting that nothing appeared.
 */
package cat.xoriguer.papers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.XmlResourceParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

public class AvisApkTest extends ProvaApp {

    /**
     * An apk_codi of 2 is taken as newer than the installed app; CAP_NOVA's 1 is answered as
     * already the latest version.
     */
    private static final String NOVA = "{\"apk_codi\":2,\"apk\":\"https://apps.example/papers.apk\",\"apk_versio\":\"2.0\"}";
    private static final String CAP_NOVA = "{\"apk_codi\":1,\"apk\":\"https://apps.example/papers.apk\"}";

    private static AlertDialog avis() throws InterruptedException {
        espera(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Lets a background check run its course. */
    private static void deixaAcabar() throws InterruptedException {
        // An absence asserted right after this call only means something if the check has had time
        // to end; the sleep gives it that, and one looper pass delivers anything it posted.
        Thread.sleep(1000);
        espera(() -> true);
    }

    /** Toasts shown once at least the given number have come and the checks have ended. */
    private static int toasts(int almenys) throws InterruptedException {
        // Counts are cumulative within a test, so the expected totals grow with each check.
        espera(() -> ShadowToast.shownToastCount() >= almenys);
        deixaAcabar();
        return ShadowToast.shownToastCount();
    }

    @Test
    public void laComprovacioAutomaticaAvisaIMesTardCalla() throws Exception {
        publica(NOVA);
        MainActivity a = engega();
        AlertDialog d = avis();
        assertTrue(shadowOf(d).getMessage().toString().contains("Version 2.0 of Papers"));
        // Dismissing with the negative button stores the offered apk_codi, 2, under tancada.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        espera(() -> true);
        assertEquals(2, prefs("avis_apk").getLong("tancada", 0));

        ShadowAlertDialog.reset();
        // With ultima removed the automatic check runs, so only the stored tancada can keep it
        // quiet; the manual check (true) shows the notice anyway.
        prefs("avis_apk").edit().remove("ultima").commit();
        AvisApk.comprova(a, false);
        deixaAcabar();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        AvisApk.comprova(a, true);
        assertTrue(avis().isShowing());

        ShadowAlertDialog.reset();
        // tancada is gone now, but the checks above stored ultima again, so the automatic check
        // stays quiet because too little time has passed.
        prefs("avis_apk").edit().remove("tancada").commit();
        AvisApk.comprova(a, false);
        deixaAcabar();
        assertNull("within 20 hours", ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void laManualDiuQueJaEsLaDarreraOQueNoHaPogutComprovar() throws Exception {
        publica(CAP_NOVA);
        engega();
        crida("XoriguerAndroid", "buscaActualitzacio");
        assertTrue(espera(() -> "You already have the latest version (1.0).".equals(ShadowToast.getTextOfLatestToast())));

        // With the server stopped the fetch fails: the automatic check shows nothing, while the
        // manual call reports the failure.
        servidor.stop(0);
        ShadowToast.reset();
        prefs("avis_apk").edit().remove("ultima").commit();
        AvisApk.comprova(app.get(), false);
        deixaAcabar();
        assertNull(ShadowToast.getLatestToast());
        crida("XoriguerAndroid", "buscaActualitzacio");
        assertTrue(espera(() -> ShadowToast.getTextOfLatestToast().startsWith("Couldn't check.")));
    }

    @Test
    public void laDreceraIElBotoFanUnaSolaComprovacioManualCadascun() throws Exception {
        publica(CAP_NOVA);
        XmlResourceParser x = context().getResources().getXml(R.xml.xoriguer_dreceres);
        Intent drecera = null;
        // Builds the intent the launcher would build from the intent element of the shortcut XML,
        // keeping the last one found.
        while (x.next() != XmlPullParser.END_DOCUMENT) {
            if (x.getEventType() == XmlPullParser.START_TAG && x.getName().equals("intent")) {
                String ns = "http://schemas.android.com/apk/res/android";
                drecera = new Intent(x.getAttributeValue(ns, "action")).setComponent(new ComponentName(
                        x.getAttributeValue(ns, "targetPackage"), x.getAttributeValue(ns, "targetClass")));
            }
        }
        assertEquals(AvisApk.ACCIO, drecera.getAction());
        assertEquals(MainActivity.class.getName(), drecera.getComponent().getClassName());

        // A manual check shows two toasts: "checking", then "latest".
        engega(drecera);
        // Launch, new intent and the page's button give 2, 4 and 6 toasts in all, so none of them
        // checks twice.
        assertEquals(2, toasts(2));
        assertEquals("You already have the latest version (1.0).", ShadowToast.getTextOfLatestToast());
        app.newIntent(new Intent(AvisApk.ACCIO));
        assertEquals(4, toasts(4));
        crida("XoriguerAndroid", "buscaActualitzacio");
        assertEquals(6, toasts(6));
        assertEquals(true, crida("XoriguerAndroid", "teBotoActualitza"));
    }

    @Test
    public void elsTextosSegueixenLIdioma() throws Exception {
        MainActivity a = engega();
        // ES in capitals still picks Spanish, and an unknown code falls back to English.
        AvisApk.posaIdioma(a, "ES");
        AvisApk.comprova(a, true);
        assertEquals("Buscando actualizaciones…", ShadowToast.getTextOfLatestToast());
        AvisApk.posaIdioma(a, "xx");
        AvisApk.comprova(a, true);
        assertEquals("Checking for updates…", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void perSotaDelMinimNomesEsPotActualitzar() throws Exception {
        publica("{\"apk_minim\":2,\"apk\":\"https://apps.example/papers.apk\"}");
        MainActivity a = engega();
        AlertDialog d = avis();
        // An apk_minim of 2, above the installed code, must bring up the forced dialog from
        // XoriguerObliga.
        assertFalse(shadowOf(d).isCancelable());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        espera(() -> true);
        Intent obert = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, obert.getAction());
        assertEquals("https://apps.example/papers.apk", obert.getDataString());
        assertTrue(a.isFinishing());
    }

    @Test
    public void alMinimNoHiHaObligacio() throws Exception {
        // A minimum equal to the installed code is met, because the comparison uses >=.
        publica("{\"apk_minim\":1,\"apk\":\"https://apps.example/papers.apk\"}");
        engega();
        deixaAcabar();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
