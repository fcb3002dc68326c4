/*
 * Hosts the Cordova WebView app in an edge-to-edge window that blocks screenshots, and routes
 * Android events into it. onCreate sets up the window and loads launchUrl, then handles the
 * launching Intent's notification-page and USB extras; onNewIntent repeats that handling for later
 * Intents. A back press goes to WebView history first, then to a JavaScript handler on the page.
 * Leaving or stopping the app schedules the exit reminder and resuming cancels a pending
 * countdown. Pausing wipes native and sessionStorage navigation history, and resuming reseeds it
 * with only the current page.
 */
package br.com.talsatia;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import br.com.talsatia.notifications.TalsatiaExitReminderHelper;
import br.com.talsatia.notifications.TalsatiaWebAppBridgeHelper;
import br.com.talsatia.usbserial.TalsatiaUsbSerialPlugin;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

    /**
     * Request code that tags the POST_NOTIFICATIONS permission prompt.
     */
    private static final int REQ_POST_NOTIFICATIONS = 92001;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Content is drawn behind the system bars, and the status bar is transparent with contrast
        // enforcement off on API 29+, so the page itself has to handle inset padding.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setStatusBarContrastEnforced(false);
            getWindow().setNavigationBarContrastEnforced(false);
        }
        View decor = getWindow().getDecorView();
        WindowInsetsControllerCompat insetsCtrl = WindowCompat.getInsetsController(getWindow(), decor);
        if (insetsCtrl != null) {
            // Asks for dark status-bar icons, which suit a light surface under the transparent
            // bar.
            insetsCtrl.setAppearanceLightStatusBars(true);
        }
        // FLAG_SECURE blocks screenshots and screen recording of this window and blanks it in the
        // recents view.
        getWindow().setFlags(
            android.view.WindowManager.LayoutParams.FLAG_SECURE,
            android.view.WindowManager.LayoutParams.FLAG_SECURE
        );

        // Cordova's start-in-background extra sends the task behind other apps, but the page still
        // loads.
        if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }
        loadUrl(launchUrl);
        
        requestTalsatiaNotificationPermission();
        handleTalsatiaNotificationIntent(getIntent());
        deliverTalsatiaUsbIntent(getIntent());

        // These checks run after loadUrl, which creates appView if needed; the settings and the
        // bridge need the system WebView engine, and any other engine skips them.
        if (appView != null && appView.getView() instanceof WebView) {
            WebView wv = (WebView) appView.getView();
            WebSettings ws = wv.getSettings();
            ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            TalsatiaWebAppBridgeHelper.wire(getApplicationContext(), wv);
        }

        if (appView != null && appView.getView() != null) {
            // Consuming every long press suppresses the WebView's default text selection and
            // context menu.
            appView.getView().setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
        }

        // Native history is tried first, then the page's own handler. finish() is reached only
        // when appView is missing or is not a WebView, so with a WebView the page decides whether
        // to leave.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (appView != null && appView.canGoBack()) {
                    appView.backHistory();
                } else if (appView != null && appView.getView() instanceof WebView) {
                    ((WebView) appView.getView()).evaluateJavascript(
                        "(function(){if(window.__talsatiaHandleBackGesture){window.__talsatiaHandleBackGesture();}})();", null);
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * Routes a USB Intent to the plugin. A permission result is recognized either by the plugin's
     * action or by both the device and granted extras, and it returns early so it is never also
     * treated as an attach. An attach notifies the plugin, then posts a call to
     * window.__colinhaUsbAttached, if the page defines it, onto the view's queue, so it runs after
     * the current UI work.
     */
    private void deliverTalsatiaUsbIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String usbAction = intent.getAction();
        if (TalsatiaUsbSerialPlugin.ACTION_USB_PERMISSION.equals(usbAction)) {
            TalsatiaUsbSerialPlugin.onPermissionBroadcast(intent);
            return;
        }
        if (intent.hasExtra(android.hardware.usb.UsbManager.EXTRA_DEVICE) && intent.hasExtra(android.hardware.usb.UsbManager.EXTRA_PERMISSION_GRANTED)) {
            TalsatiaUsbSerialPlugin.onPermissionBroadcast(intent);
            return;
        }
        if (android.hardware.usb.UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(usbAction)) {
            TalsatiaUsbSerialPlugin.onDeviceAttached(intent);
            if (appView != null && appView.getView() != null) {
                appView.getView().post(() -> {
                    if (appView.getView() instanceof WebView) {
                        ((WebView) appView.getView()).evaluateJavascript(
                            "(function(){if(window.__colinhaUsbAttached){window.__colinhaUsbAttached();}})();",
                            null
                        );
                    }
                });
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // After setIntent, getIntent() returns this Intent, so the notification extra removed
        // below is gone from the current Intent as well.
        setIntent(intent);
        deliverTalsatiaUsbIntent(intent);
        handleTalsatiaNotificationIntent(intent);
    }

    /**
     * Runs when the user leaves by choice, for example with Home, but not for an incoming call.
     * onStop schedules too, and the helper's 5-second guard stops the second call from
     * rescheduling.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        TalsatiaExitReminderHelper.onUserLeavingApp(getApplicationContext());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Native history is cleared on every pause, so after returning canGoBack() is false until
        // the user navigates again, and back goes to the page handler.
        clearTalsatiaNavigationHistory();
    }

    @Override
    public void onStop() {
        super.onStop();
        TalsatiaExitReminderHelper.onAppBackgrounded(getApplicationContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        TalsatiaExitReminderHelper.onAppForegrounded(getApplicationContext());
        if (appView != null && appView.getView() instanceof WebView) {
            TalsatiaWebAppBridgeHelper.wire(getApplicationContext(), (WebView) appView.getView());
        }
        resetTalsatiaNavigationHistoryToCurrentPage();
    }

    private void requestTalsatiaNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            return;
        }
        requestPermissions(
                new String[] { android.Manifest.permission.POST_NOTIFICATIONS },
                REQ_POST_NOTIFICATIONS);
    }

    private void clearTalsatiaNavigationHistory() {
        if (appView == null) {
            return;
        }
        // Also removes the two sessionStorage keys the page keeps for its own history; the script
        // swallows storage errors.
        appView.clearHistory();
        if (appView.getView() instanceof WebView) {
            ((WebView) appView.getView()).evaluateJavascript(
                "(function(){try{sessionStorage.removeItem('talsatia_manvic_history');sessionStorage.removeItem('talsatia_manvic_back');}catch(e){}})();",
                null);
        }
    }

    /**
     * Reseeds the page history with the last path segment plus the query. The path
     * /android_asset/www/manuais.html with ?id=3 gives ["manuais.html?id=3"]; a path ending in '/'
     * gives index.html.
     */
    private void resetTalsatiaNavigationHistoryToCurrentPage() {
        if (appView == null || !(appView.getView() instanceof WebView)) {
            return;
        }
        ((WebView) appView.getView()).evaluateJavascript(
            "(function(){try{var f=location.pathname.split('/').pop()||'index.html';var c=f+(location.search||'');sessionStorage.setItem('talsatia_manvic_history',JSON.stringify([c]));sessionStorage.removeItem('talsatia_manvic_back');}catch(e){}})();",
            null);
    }

    private void handleTalsatiaNotificationIntent(Intent intent) {
        if (intent == null || !intent.hasExtra("talsatia_notification_url")) {
            return;
        }
        String page = intent.getStringExtra("talsatia_notification_url");
        if (page == null || page.isEmpty()) {
            return;
        }
        if (appView != null) {
            String base;
            if (launchUrl != null && launchUrl.contains("/")) {
                base = launchUrl.substring(0, launchUrl.lastIndexOf('/') + 1);
            } else {
                base = "file:///android_asset/www/";
            }
            String target = page;
            if (!target.startsWith("file://") && !target.startsWith("http")) {
                target = base + page;
            }
            if (isTalsatiaPageAllowed(target, base)) {
                appView.loadUrlIntoView(target, true);
            }
        }
        // The extra is removed even when appView is missing or the target was rejected, so the
        // same Intent never opens the page a second time.
        intent.removeExtra("talsatia_notification_url");
    }

    private boolean isTalsatiaPageAllowed(String target, String base) {
        int end = target.length();
        int query = target.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int hash = target.indexOf('#');
        if (hash >= 0 && hash < end) {
            end = hash;
        }
        String path = target.substring(0, end).toLowerCase(java.util.Locale.ROOT);
        if (target.startsWith(base)) {
            return !path.contains("..") && !path.contains("%2e");
        }
        if (target.startsWith("http://") || target.startsWith("https://")) {
            return appView.getPluginManager() != null
                    && appView.getPluginManager().shouldAllowNavigation(target);
        }
        return false;
    }
}
