/*
 * Calls the XoriguerAndroid object as the page would and checks what reaches Android. It covers
 * files saved to Downloads through MediaStore, with calendars opened afterwards, and the system
 * share sheet for files and for text. It also covers the notification permission and
 * notifications, and the toast for page errors. Payloads are Base64 built by b64; results are read
 * from toasts, the content resolver and the activity's next started intent.
 */
package cat.xoriguer.papers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class XoriguerPontTest extends ProvaApp {

    private static String b64(String text) {
        // NO_WRAP gives one unbroken line, with no newlines inside the string passed to the
        // bridge.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private Intent seguent() {
        // Each call takes the next started intent; it gives null when nothing more was started.
        return shadowOf(app.get()).getNextStartedActivity();
    }

    @Test
    public void desaABaixadesIObreElsCalendaris() throws Exception {
        engega();
        // The MIME type is empty, yet the file is opened as text/calendar, so the type follows the
        // .ics name.
        crida("XoriguerAndroid", "desa", "cita.ics", "", b64("BEGIN:VCALENDAR"));
        assertEquals("Desat a Baixades: cita.ics", ShadowToast.getTextOfLatestToast());
        Uri desat;
        // Finds the saved row by display name and builds its content Uri from _ID, so the bytes
        // can be read back.
        try (Cursor c = context().getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Downloads._ID}, MediaStore.Downloads.DISPLAY_NAME + "=?",
                new String[] {"cita.ics"}, null)) {
            assertTrue(c.moveToFirst());
            desat = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getString(0));
        }
        try (InputStream in = context().getContentResolver().openInputStream(desat)) {
            assertArrayEquals("BEGIN:VCALENDAR".getBytes(StandardCharsets.UTF_8), in.readAllBytes());
        }
        Intent obert = seguent();
        assertEquals(Intent.ACTION_VIEW, obert.getAction());
        assertEquals("text/calendar", obert.getType());
        // The viewing app needs this read grant to open the Downloads entry.
        assertTrue((obert.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        crida("XoriguerAndroid", "desa", "nota.txt", "text/plain", b64("hola"));
        // Nothing is opened for text/plain.
        assertEquals(null, seguent());
        // =AAA does not decode, so only the failure toast naming the file appears.
        crida("XoriguerAndroid", "desa", "malament.pdf", "application/pdf", "=AAA");
        assertEquals("No s'ha pogut desar malament.pdf", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void comparteixFitxersITextPelFullDelSistema() throws Exception {
        engega();
        // The files come as a JSON array of [name, MIME type, Base64] triples; the second triple
        // has an empty type.
        crida("XoriguerAndroid", "comparteixFitxers",
                "[[\"a.pdf\",\"application/pdf\",\"" + b64("%PDF") + "\"],[\"b.ics\",\"\",\"" + b64("BEGIN") + "\"]]",
                "Papers");
        // The started intent is the system chooser, and the actual share intent sits in its
        // EXTRA_INTENT.
        Intent envia = seguent().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, envia.getAction());
        assertEquals("*/*", envia.getType());
        assertEquals(2, envia.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class).size());

        // Input that is not JSON ends in the failure toast instead of an exception reaching the
        // page.
        crida("XoriguerAndroid", "comparteixFitxers", "no és JSON", "");
        assertEquals("No s'ha pogut compartir", ShadowToast.getTextOfLatestToast());

        crida("XoriguerAndroid", "comparteixText", "Títol", "Text i enllaç");
        envia = seguent().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, envia.getAction());
        assertEquals("text/plain", envia.getType());
        assertEquals("Text i enllaç", envia.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Títol", envia.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void elPermisDeNotificacionsIElsAvisos() throws Exception {
        engega();
        // The answers match the web Notification.permission values: default before any request,
        // denied once a request has been left ungranted, and granted after the grant.
        assertEquals("default", crida("XoriguerAndroid", "permisNotif"));
        crida("XoriguerAndroid", "demanaNotif");
        // A true condition just runs the main looper once, so the posted request is recorded
        // before it is read.
        espera(() -> true);
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(app.get()).getLastRequestedPermission().requestedPermissions);
        assertEquals("denied", crida("XoriguerAndroid", "permisNotif"));
        shadowOf(context()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("granted", crida("XoriguerAndroid", "permisNotif"));

        crida("XoriguerAndroid", "notifica", "Recordatori", "Demà a les 9");
        NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications use the avisos channel and the app's icon, and tapping one opens
        // MainActivity.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("avisos", n.getChannelId());
        assertEquals("Recordatori", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Demà a les 9", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(context().getApplicationInfo().icon, n.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void unErrorDelWebEsMostra() throws Exception {
        engega();
        crida("XoriguerAndroid", "error", "no s'ha pogut llegir");
        // The page's message is shown with the Error: prefix.
        assertEquals("Error: no s'ha pogut llegir", ShadowToast.getTextOfLatestToast());
    }
}
