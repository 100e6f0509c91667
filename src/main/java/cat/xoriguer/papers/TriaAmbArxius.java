/*
 * Links the page's file request to the system document picker: onShowFileChooser stores the page's
 * callback in pendent and launches an open-document intent for any type, and tornaTriats,
 * registered as the result handler in the constructor, turns what comes back into a Uri array.
 * pendent is set before each launch and cleared after the answer, so each callback receives
 * exactly one value.
 */
package cat.xoriguer.papers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

/**
 * Els formularis web trien fitxers sempre amb el selector de documents del sistema («tria amb
 * Arxius»), sense filtrar pels tipus acceptats: una extensió com .ics no té tipus MIME a Android.
 * La resta (alertes, permisos...) és el client estàndard de Capacitor.
 */
public class TriaAmbArxius extends BridgeWebChromeClient {

    private final ActivityResultLauncher<Intent> selector;
    /**
     * Callback of the waiting request; while it is null, tornaTriats returns at once and answers
     * nothing.
     */
    private ValueCallback<Uri[]> pendent;

    // Es construeix a onCreate, abans que l'activitat arrenqui, com demana registerForActivityResult.
    public TriaAmbArxius(Bridge bridge) {
        super(bridge);
        selector = bridge.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), this::tornaTriats);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        // Without this extra the picker returns a single file even when the page's input allows
        // several.
        if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        // Set before launching, because the catch below answers through tornaTriats, which reads
        // it.
        pendent = callback;
        try {
            selector.launch(i);
        } catch (ActivityNotFoundException e) {
            // Cap app no pot triar: la pàgina rep null de seguida.
            tornaTriats(null);
        }
        // true tells the WebView the callback is taken; tornaTriats will call it later.
        return true;
    }

    // Els Uri triats (un o diversos) o null si s'ha cancel·lat, cap a la pàgina
    private void tornaTriats(ActivityResult r) {
        if (pendent == null) return;
        Uri[] uris = null;
        // A multiple pick arrives as ClipData; a result that only sets getData has no ClipData and
        // goes to parseResult.
        ClipData clip = r == null || r.getData() == null ? null : r.getData().getClipData();
        if (clip != null && r.getResultCode() == Activity.RESULT_OK) {
            uris = new Uri[clip.getItemCount()];
            for (int k = 0; k < uris.length; k++) uris[k] = clip.getItemAt(k).getUri();
        } else if (r != null) {
            // Handles a single Uri and cancellation, which gives null. If r is null (no picker
            // could start), uris stays null.
            uris = FileChooserParams.parseResult(r.getResultCode(), r.getData());
        }
        pendent.onReceiveValue(uris);
        pendent = null;
    }
}
