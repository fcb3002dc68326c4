/*
 * Installs a new TalsatiaWebAppBridge on a WebView. Removing the name first lets wire run again on
 * the same view without the previous object staying attached.
 */
package br.com.talsatia.notifications;

import android.content.Context;
import android.webkit.WebView;

/**
 * Registra/re-registra a ponte JS no WebView.
 */
public final class TalsatiaWebAppBridgeHelper {

    /**
     * Page scripts reach the bridge by this global name, so changing it breaks them.
     */
    private static final String BRIDGE_NAME = "TalsatiaAndroidBridge";

    private TalsatiaWebAppBridgeHelper() {}

    public static void wire(Context context, WebView engineView) {
        if (context == null || engineView == null) return;
        engineView.removeJavascriptInterface(BRIDGE_NAME);
        engineView.addJavascriptInterface(
            new TalsatiaWebAppBridge(context.getApplicationContext()),
            BRIDGE_NAME
        );
    }
}
