package br.com.talsatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;
import android.webkit.WebView;

import br.com.talsatia.manvic.TalsatiaManvicPlugin;
import br.com.talsatia.notifications.TalsatiaNotificationsPlugin;
import br.com.talsatia.notifications.TalsatiaWebAppBridge;
import br.com.talsatia.usbserial.TalsatiaUsbSerialPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsTheStartPageSecuredWithTheBridgeAndThePlugins() {
        MainActivity activity = Page.launch().get();
        WebView web = Page.webView(activity);

        assertEquals("https://localhost/index.html", shadowOf(web).getLastLoadedUrl());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertTrue(shadowOf(web).getJavascriptInterface("TalsatiaAndroidBridge") instanceof TalsatiaWebAppBridge);
        assertTrue(Page.plugin(activity, "TalsatiaNotifications") instanceof TalsatiaNotificationsPlugin);
        assertTrue(Page.plugin(activity, "TalsatiaUsbSerial") instanceof TalsatiaUsbSerialPlugin);
        assertTrue(Page.plugin(activity, "TalsatiaManvic") instanceof TalsatiaManvicPlugin);
    }
}
