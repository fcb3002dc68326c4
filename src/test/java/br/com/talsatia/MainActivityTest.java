/*
 * Drives MainActivity through Robolectric to check what it sets up on start and how it reacts to
 * intents, back presses and lifecycle changes. Each test launches through Page and reads loaded
 * URLs and evaluated JavaScript from the Cordova web view's shadow. The three plug-ins are reached
 * by service name, and the USB test adds boards from Boards. The tap helper builds the
 * notification intents that the activity reads on launch and in onNewIntent.
 */
package br.com.talsatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import br.com.talsatia.manvic.TalsatiaManvicPlugin;
import br.com.talsatia.notifications.TalsatiaNotificationsPlugin;
import br.com.talsatia.notifications.TalsatiaWebAppBridge;
import br.com.talsatia.usbserial.TalsatiaUsbSerialPlugin;

import org.apache.cordova.CordovaPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Every refused notification page must leave this URL as the last one loaded, since nothing is
     * loaded after the start page.
     */
    private static final String START = "https://localhost/index.html";

    @Test
    public void startLoadsTheStartPageSecuredWithTheBridgeAndThePlugins() {
        MainActivity activity = Page.launch().get();
        WebView web = Page.webView(activity);

        assertEquals(START, shadowOf(web).getLastLoadedUrl());
        // The flag is tested with a bit mask because other window flags may be set as well.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertTrue(shadowOf(web).getJavascriptInterface("TalsatiaAndroidBridge") instanceof TalsatiaWebAppBridge);
        assertEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, web.getSettings().getMixedContentMode());
        assertTrue("long press is consumed", shadowOf(web).getOnLongClickListener().onLongClick(web));
        // The first permission requested at start is the notification one;
        // Page.answerPermissionDialog is the helper that answers that dialog.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(Page.plugin(activity, "TalsatiaNotifications") instanceof TalsatiaNotificationsPlugin);
        assertTrue(Page.plugin(activity, "TalsatiaUsbSerial") instanceof TalsatiaUsbSerialPlugin);
        assertTrue(Page.plugin(activity, "TalsatiaManvic") instanceof TalsatiaManvicPlugin);
    }

    @Test
    public void notificationTapLoadsItsPageAtStartAndOnNewIntent() {
        ActivityController<MainActivity> app = Page.launch(tap("manuais.html"));
        ShadowWebView web = shadowOf((WebView) Page.webView(app.get()));
        assertEquals("https://localhost/manuais.html", web.getLastLoadedUrl());
        // The page extra is gone after use, from the launch intent here and from the intent
        // delivered to onNewIntent below.
        assertFalse(app.get().getIntent().hasExtra("talsatia_notification_url"));

        Intent again = tap("index.html?dica=2");
        app.newIntent(again);
        assertEquals("https://localhost/index.html?dica=2", web.getLastLoadedUrl());
        assertFalse(again.hasExtra("talsatia_notification_url"));
    }

    @Test
    public void notificationPageRuleRefusesTraversalAndOutsidePagesAndCutsQueryAndHash() {
        ActivityController<MainActivity> app = Page.launch();
        ShadowWebView web = shadowOf((WebView) Page.webView(app.get()));
        // These are plain and percent-encoded parent segments in either letter case, plus an
        // absolute URL on another host; each must leave the start page loaded.
        String[] refused = {"../x.html", "%2E%2E/x.html", "a/%2e%2e/x.html", "https://example.org/x.html"};
        for (String page : refused) {
            app.newIntent(tap(page));
            // The page itself is the assertion message, so a failure names the entry that got
            // through.
            assertEquals(page, START, web.getLastLoadedUrl());
        }
        // Only the path before '?' or '#' is checked.
        app.newIntent(tap("manuais.html?volta=../x"));
        assertEquals("https://localhost/manuais.html?volta=../x", web.getLastLoadedUrl());
        app.newIntent(tap("index.html#..%2e"));
        assertEquals("https://localhost/index.html#..%2e", web.getLastLoadedUrl());
    }

    @Test
    public void usbIntentsReachThePluginAndAnAttachCallsThePageHook() throws Exception {
        ActivityController<MainActivity> app = Page.launch();
        CordovaPlugin usb = Page.plugin(app.get(), "TalsatiaUsbSerial");
        UsbDevice board = Boards.plugIn(Boards.arduino(), false);

        // The permission answer comes back as an intent to the activity, with the custom action
        // or with the device and granted extras alone.
        Intent[] answers = {
            new Intent(TalsatiaUsbSerialPlugin.ACTION_USB_PERMISSION),
            new Intent()
        };
        // Both intents carry the device and granted extras, so only the action differs. Each pass
        // sends a new request because the previous answer closed the last one.
        for (Intent answer : answers) {
            // The answer is read only after the permission intent has been delivered below.
            Page.Answer asked = Page.exec(usb, "requestPermission");
            // Waiting for the plug-in's PendingIntent makes sure the request is registered before
            // the answer intent arrives.
            Boards.awaitPermissionRequest(app.get(), board);
            app.newIntent(answer.putExtra(UsbManager.EXTRA_DEVICE, board)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
            // vidPid is the board's vendor id 0x2341 and product id 0x0043, each written as four
            // hex digits.
            assertEquals("OK:{\"granted\":true,\"vidPid\":\"2341:0043\"}", asked.await());
        }

        app.newIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, board));
        // The attach hook runs through evaluateJavascript, so the main looper is idled until the
        // last evaluated script names it.
        Page.waitUntil(() -> String.valueOf(
            shadowOf((WebView) Page.webView(app.get())).getLastEvaluatedJavascript()).contains("__colinhaUsbAttached"));
        // The probe's JSON reports that the last attach came from the activity's intent.
        assertTrue(Page.exec(usb, "probe").await().contains("\"lastAttachedSource\":\"intent\""));
        // Unplugging removes the board from the shadow UsbManager and sends the detach broadcast
        // to the activity.
        Boards.unplug(app.get(), board);
    }

    @Test
    public void backGoesBackInHistoryElseCallsThePageHook() {
        MainActivity activity = Page.launch().get();
        ShadowWebView web = shadowOf((WebView) Page.webView(activity));

        // With canGoBack true, a back press goes one step back in the web view's history.
        web.setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, web.getGoBackInvocations());

        web.setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // The count is still one: with no history the press goes to the page hook instead, and the
        // activity is not finished.
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(web.getLastEvaluatedJavascript().contains("__talsatiaHandleBackGesture"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pauseClearsHistoryAndResumeReseedsItAndRewiresTheBridge() {
        ActivityController<MainActivity> app = Page.launch();
        ShadowWebView web = shadowOf((WebView) Page.webView(app.get()));
        Object bridge = web.getJavascriptInterface("TalsatiaAndroidBridge");

        // Pausing clears the WebView history and removes the page's history key from
        // sessionStorage.
        app.pause();
        assertTrue(web.wasClearHistoryCalled());
        assertTrue(web.getLastEvaluatedJavascript().contains("sessionStorage.removeItem('talsatia_manvic_history')"));

        // Resume writes the history key back and adds a bridge under the same name; assertNotSame
        // proves it is a new instance.
        app.resume();
        assertTrue(web.getLastEvaluatedJavascript().contains("sessionStorage.setItem('talsatia_manvic_history'"));
        assertTrue(web.getJavascriptInterface("TalsatiaAndroidBridge") instanceof TalsatiaWebAppBridge);
        assertNotSame(bridge, web.getJavascriptInterface("TalsatiaAndroidBridge"));
    }

    @Test
    public void manvicGoBackAnswersSuccessOrNoHistoryAndRefusesOtherActions() throws Exception {
        MainActivity activity = Page.launch().get();
        ShadowWebView web = shadowOf((WebView) Page.webView(activity));
        CordovaPlugin manvic = Page.plugin(activity, "TalsatiaManvic");

        web.setCanGoBack(true);
        // With history, goBack answers OK with the text OK and moves back once.
        assertEquals("OK:OK", Page.exec(manvic, "goBack").await());
        assertEquals(1, web.getGoBackInvocations());

        web.setCanGoBack(false);
        assertEquals("ERROR:NO_HISTORY", Page.exec(manvic, "goBack").await());
        // Any action other than goBack answers INVALID_ACTION.
        assertEquals("ERROR:INVALID_ACTION", Page.exec(manvic, "goForward").await());
    }

    private static Intent tap(String page) {
        // The intent carries only the page extra that the activity reads, with a main action and
        // no component.
        return new Intent(Intent.ACTION_MAIN).putExtra("talsatia_notification_url", page);
    }
}
