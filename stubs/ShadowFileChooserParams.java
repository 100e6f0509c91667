/*
 * Stand-in for the device's WebView provider, which Robolectric lacks, in
 * WebChromeClient.FileChooserParams.parseResult: a picked Uri on RESULT_OK, else null.
 */
package stubs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {

    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        Uri uri = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        return uri == null ? null : new Uri[] {uri};
    }
}
