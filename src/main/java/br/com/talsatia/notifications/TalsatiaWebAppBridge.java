/*
 * Object placed in the WebView that lets page JavaScript set or clear the pending exit reminder.
 * Each method forwards to TalsatiaExitReminderHelper with the application context.
 */
package br.com.talsatia.notifications;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * Ponte JS → lembrete ao sair do app.
 */
public class TalsatiaWebAppBridge {

    /**
     * The application context is kept so the bridge does not hold on to an activity.
     */
    private final Context appContext;

    public TalsatiaWebAppBridge(Context context) {
        this.appContext = context.getApplicationContext();
    }

    @JavascriptInterface
    public void setExitReminder(String title, String text, String url, String imageUrl) {
        TalsatiaExitReminderHelper.setPending(appContext, title, text, url, imageUrl);
    }

    /**
     * The three-argument form passes an empty image url.
     */
    @JavascriptInterface
    public void setExitReminder(String title, String text, String url) {
        TalsatiaExitReminderHelper.setPending(appContext, title, text, url, "");
    }

    @JavascriptInterface
    public void clearExitReminder() {
        TalsatiaExitReminderHelper.clearPending(appContext);
    }
}
