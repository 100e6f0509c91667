/*
 * Stand-in for a device's WebView service workers, which Robolectric lacks:
 * ServiceWorkerController.getInstance() throws there, and Capacitor's Bridge calls it at start.
 * This shadow hands out a controller that does nothing.
 */
package stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    private static final ServiceWorkerController CONTROLADOR = new ServiceWorkerController() {
        // This controller gives null settings and ignores the client, unlike a device's
        // controller, which returns a settings object.
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
    };

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return CONTROLADOR;
    }
}
