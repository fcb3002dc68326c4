/*
 * Cordova plugin with a single goBack action that moves the WebView back one step in native
 * history.
 */
package br.com.talsatia.manvic;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;

/** Volta no histórico nativo da WebView (sem recarregar a página). */
public class TalsatiaManvicPlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        // Any other action gets INVALID_ACTION and a false return.
        if (!"goBack".equals(action)) {
            callbackContext.error("INVALID_ACTION");
            return false;
        }

        // History is read and changed on the UI thread. execute returns true at once, and the
        // callback answers later, with NO_HISTORY when there is nothing to go back to.
        cordova.getActivity().runOnUiThread(() -> {
            CordovaWebView view = webView;
            if (view != null && view.canGoBack()) {
                view.backHistory();
                callbackContext.success();
            } else {
                callbackContext.error("NO_HISTORY");
            }
        });
        return true;
    }
}
