/*
 * Makes ServiceWorkerController.getInstance always return the single controller held in INSTANCE,
 * which gives null for its settings and drops any client it is handed.
 */
package br.com.talsatia;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's WebView service workers, which Robolectric does not have: Cordova's
 * SystemWebViewClient asks for the controller to hand it a client. It takes that client and
 * serves no service worker. Registered for the start and the tests in robolectric.properties.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    private static final ServiceWorkerController INSTANCE = new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            // A caller that reads these settings gets null, so only setting a client works through
            // this controller.
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
        }
    };

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return INSTANCE;
    }
}
