/*
 * Drives TriaAmbArxius as the page would. tria starts the activity and calls onShowFileChooser
 * with parameters that ask for .ics. It then checks the document-picker intent that was launched,
 * feeds a result back through Robolectric and returns what the page's callback received. The three
 * tests cover a single Uri, two Uris in ClipData, and cancellation.
 */
package cat.xoriguer.papers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.FileChooserParams;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class TriaAmbArxiusTest extends ProvaApp {

    private static FileChooserParams demana(int mode) {
        return new FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return new String[] {".ics"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    /** Opens the picker as the page does, answers it, and gives back what the page gets. */
    private Uri[] tria(int mode, int resultat, Intent dades) {
        engega();
        WebChromeClient client = shadowOf(webView()).getWebChromeClient();
        // It starts as an empty array, so a callback that never runs is told apart from one called
        // with null.
        AtomicReference<Uri[]> rebut = new AtomicReference<>(new Uri[0]);
        assertTrue(client.onShowFileChooser(webView(), rebut::set, demana(mode)));
        Intent obert = shadowOf(app.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, obert.getAction());
        assertEquals("*/*", obert.getType());
        assertTrue(obert.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals(mode == FileChooserParams.MODE_OPEN_MULTIPLE,
                obert.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // The result goes through the launcher registered in the constructor and so reaches
        // tornaTriats.
        shadowOf(app.get()).receiveResult(obert, resultat, dades);
        return rebut.get();
    }

    @Test
    public void unFitxer() {
        Uri u = Uri.parse("content://docs/agenda.ics");
        assertArrayEquals(new Uri[] {u}, tria(FileChooserParams.MODE_OPEN, Activity.RESULT_OK, new Intent().setData(u)));
    }

    @Test
    public void diversosFitxers() {
        Uri u1 = Uri.parse("content://docs/a.ics"), u2 = Uri.parse("content://docs/b.pdf");
        // getData is left empty here, so both Uris must come from the ClipData branch.
        ClipData clip = ClipData.newRawUri(null, u1);
        clip.addItem(new ClipData.Item(u2));
        Intent dades = new Intent();
        dades.setClipData(clip);
        assertArrayEquals(new Uri[] {u1, u2}, tria(FileChooserParams.MODE_OPEN_MULTIPLE, Activity.RESULT_OK, dades));
    }

    @Test
    public void cancel() {
        // A canceled result with no data has no ClipData, and parseResult yields null.
        assertNull(tria(FileChooserParams.MODE_OPEN, Activity.RESULT_CANCELED, null));
    }
}
