/*
 * Checks the exit reminder from end to end. The page sets it through the bridge or the plug-in,
 * and TalsatiaExitReminderHelper keeps it in shared preferences. Leaving the app arms an alarm and
 * a countdown service, and returning cancels both. A firing alarm or a finished countdown shows
 * notification 9001 and disarms the reminder. The tests read the stored keys, the shadow
 * AlarmManager and NotificationManager, and the services started.
 */
package br.com.talsatia.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import br.com.talsatia.MainActivity;
import br.com.talsatia.Page;

import java.time.Duration;

import org.apache.cordova.CordovaPlugin;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ExitReminderTest {

    private Application app;
    private SharedPreferences prefs;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The permission is granted before each test so that the notifications the tests wait for
        // may be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // This is the same preferences file the helper writes, so keys such as enabled, url and
        // trigger_at_ms can be read directly.
        prefs = app.getSharedPreferences(TalsatiaExitReminderHelper.PREFS, Context.MODE_PRIVATE);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
    }

    @Test
    public void pageBridgeSetsAndClearsTheReminder() {
        MainActivity activity = Page.launch().get();
        TalsatiaWebAppBridge bridge = (TalsatiaWebAppBridge) shadowOf((WebView) Page.webView(activity))
            .getJavascriptInterface("TalsatiaAndroidBridge");

        // The three-argument form stores an empty image URL; the four-argument form below replaces
        // it.
        bridge.setExitReminder("Inversor", "Veja o manual", "manuais.html?id=3");
        assertTrue(prefs.getBoolean("enabled", false));
        assertEquals("manuais.html?id=3", prefs.getString("url", null));
        assertEquals("", prefs.getString("image_url", null));
        bridge.setExitReminder("Inversor", "Veja o manual", "manuais.html", "https://localhost/foto.png");
        assertEquals("https://localhost/foto.png", prefs.getString("image_url", null));

        // Leaving the app arms exactly one alarm; clearing the reminder then disables it and
        // cancels that alarm.
        TalsatiaExitReminderHelper.onUserLeavingApp(app);
        assertEquals(1, alarms.getScheduledAlarms().size());
        bridge.clearExitReminder();
        assertFalse(prefs.getBoolean("enabled", true));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void pluginSetsClearsSchedulesAndCancelsTheReminder() throws Exception {
        CordovaPlugin plugin = Page.plugin(Page.launch().get(), "TalsatiaNotifications");

        // Set and clear answer before execute returns, so last is enough; the schedule call below
        // is awaited instead.
        assertEquals("OK:OK", Page.exec(plugin, "setExitReminderPending", "Motor", "Troca", "m.html", "").last());
        assertEquals("Motor", prefs.getString("title", null));
        assertEquals("OK:OK", Page.exec(plugin, "clearExitReminderPending").last());
        assertFalse(prefs.getBoolean("enabled", true));

        long before = System.currentTimeMillis();
        // The 500 passed as a delay does not shorten the wait: the alarm still lands 60 s after
        // the call.
        assertEquals("OK:OK", Page.exec(plugin, "scheduleExitReminder", 500, "Motor", "Troca", "m.html").await());
        ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        // If before is 1,000,000, the trigger must be at least 1,060,000 and at most the time read
        // after the call plus 60,000.
        assertTrue(alarm.triggerAtTime >= before + 60_000L && alarm.triggerAtTime <= System.currentTimeMillis() + 60_000L);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // The alarm's intent carries id 9001 and the oneshot flag; 9001 is also the id the shown
        // reminder gets below.
        assertEquals(9001, fired.getIntExtra("id", 0));
        assertTrue(fired.getBooleanExtra("oneshot", false));

        assertEquals("OK:OK", Page.exec(plugin, "cancelExitReminder").last());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void leavingArmsOnceReturningCancelsAndTheAlarmShowsItOnce() throws Exception {
        ActivityController<MainActivity> activity = Page.launch();
        TalsatiaExitReminderHelper.setPending(app, "Manual", "Compre o manual", "manuais.html", "");

        // Pause, user leaving and stop come in the order Android uses; the result must still be
        // one alarm and one countdown start.
        activity.pause().userLeaving().stop();
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The trigger must be more than 55 s ahead, which leaves room for the time the test takes
        // on a 60 s countdown.
        assertTrue(prefs.getLong("trigger_at_ms", 0L) > System.currentTimeMillis() + 55_000L);
        Intent countdown = shadowOf(app).getNextStartedService();
        assertEquals(TalsatiaExitReminderService.ACTION_START, countdown.getAction());
        // The countdown service is given the same 60 s delay as the alarm.
        assertEquals(60_000L, countdown.getLongExtra("delayMs", 0L));
        assertNull("the 5-s guard holds the second call back", shadowOf(app).getNextStartedService());

        // Coming back cancels the alarm, zeroes the stored trigger and sends the countdown service
        // a cancel.
        activity.restart().resume();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0L, prefs.getLong("trigger_at_ms", -1L));
        assertEquals(TalsatiaExitReminderService.ACTION_CANCEL, shadowOf(app).getNextStartedService().getAction());

        // Leaving again arms anew because the return reset the trigger. Firing that alarm must
        // post 9001 and turn enabled off.
        activity.pause().userLeaving().stop();
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        Page.waitUntil(() -> notifications.getNotification(9001) != null && !prefs.getBoolean("enabled", true));
        // The reminder goes on the manual channel and carries the stored text.
        assertEquals(TalsatiaNotificationPresenter.CHANNEL_ID_MANUAL, notifications.getNotification(9001).getChannelId());
        assertEquals("Compre o manual", notifications.getNotification(9001).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void countdownServiceShowsTheReminderOnceOrStopsWithNothingShown() {
        TalsatiaExitReminderHelper.setPending(app, "Manual", "Compre", "manuais.html");
        ServiceController<TalsatiaExitReminderService> service = countdown(TalsatiaExitReminderService.ACTION_START);
        // The countdown itself is shown as notification 9000 with FLAG_ONGOING_EVENT set.
        assertTrue(notifications.getNotification(9000).flags != 0
            && (notifications.getNotification(9000).flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // At 59 s of looper time the reminder is not up yet. One more second reaches 60 s, where
        // it is shown and disarmed, and the service stops itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertNull(notifications.getNotification(9001));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Compre", notifications.getNotification(9001).extras.getString(Notification.EXTRA_TEXT));
        assertFalse(prefs.getBoolean("enabled", true));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Clears 9000 and 9001 so the next part starts with no notification posted.
        app.getSystemService(NotificationManager.class).cancelAll();

        // Cancelled by the return to the app, or disarmed meanwhile: nothing is shown.
        TalsatiaExitReminderHelper.setPending(app, "Manual", "Compre", "manuais.html");
        countdown(TalsatiaExitReminderService.ACTION_START);
        // Each countdown call builds a new service instance, and a cancel stops its own instance
        // at once.
        ServiceController<TalsatiaExitReminderService> cancelled = countdown(TalsatiaExitReminderService.ACTION_CANCEL);
        assertTrue(shadowOf(cancelled.get()).isStoppedBySelf());
        ServiceController<TalsatiaExitReminderService> disarmed = countdown(TalsatiaExitReminderService.ACTION_START);
        // Clearing the pending reminder after a start must leave the countdown with nothing to
        // show when its time comes.
        TalsatiaExitReminderHelper.clearPending(app);
        // Two minutes cover the 60 s of both the cancelled and the disarmed countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertNull(notifications.getNotification(9001));
        assertTrue(shadowOf(disarmed.get()).isStoppedBySelf());
    }

    @Test
    public void guardAndDefaults() throws Exception {
        CordovaPlugin plugin = Page.plugin(Page.launch().get(), "TalsatiaNotifications");
        assertEquals("OK:OK", Page.exec(plugin, "setExitReminderPending").last());
        // With no arguments, the plug-in stores the default title and page.
        assertEquals("Manual do Técnico", prefs.getString("title", null));
        assertEquals("manuais.html", prefs.getString("url", null));
        // Null title and text and an empty page give the same defaults, except that the text
        // becomes empty.
        new TalsatiaWebAppBridge(app).setExitReminder(null, null, "");
        assertEquals("Manual do Técnico", prefs.getString("title", null));
        assertEquals("", prefs.getString("text", null));
        assertEquals("manuais.html", prefs.getString("url", null));

        // A countdown with 5 s or less left is started afresh; one with more is left alone.
        prefs.edit().putLong("trigger_at_ms", System.currentTimeMillis() + 4_000L).commit();
        TalsatiaExitReminderHelper.onAppBackgrounded(app);
        long rearmed = prefs.getLong("trigger_at_ms", 0L);
        assertTrue(rearmed > System.currentTimeMillis() + 55_000L);
        long later = System.currentTimeMillis() + 6_000L;
        prefs.edit().putLong("trigger_at_ms", later).commit();
        TalsatiaExitReminderHelper.onAppBackgrounded(app);
        assertEquals(later, prefs.getLong("trigger_at_ms", 0L));
    }

    private ServiceController<TalsatiaExitReminderService> countdown(String action) {
        Intent intent = new Intent(app, TalsatiaExitReminderService.class).setAction(action).putExtra("delayMs", 60_000L);
        // startCommand with flags 0 and start id 1 runs onStartCommand once, as a first start
        // would.
        return Robolectric.buildService(TalsatiaExitReminderService.class, intent).create().startCommand(0, 1);
    }
}
