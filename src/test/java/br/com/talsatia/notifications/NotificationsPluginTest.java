/*
 * Checks the notifications plug-in and what it drives. This covers the notification permission
 * answered through the system dialog, daily tips stored by TalsatiaNotificationScheduler and armed
 * as alarms, and the exact-alarm, battery and notification settings screens. It also covers the
 * notifications that TalsatiaNotificationReceiver posts for an alarm broadcast. Alarms are read
 * from the shadow AlarmManager and matched to tips by the id extra of their PendingIntent.
 * Notifications are waited for by id on the shadow NotificationManager, since they may be posted
 * after the broadcast returns.
 */
package br.com.talsatia.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import br.com.talsatia.MainActivity;
import br.com.talsatia.Page;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class NotificationsPluginTest {

    /**
     * One day in milliseconds, 86,400,000, the step from a minute that has begun today to the same
     * minute tomorrow.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private CordovaPlugin plugin(ActivityController<MainActivity> activity) {
        return Page.plugin(activity.get(), "TalsatiaNotifications");
    }

    @Test
    public void permissionIsAnsweredAfterTheSystemDialog() throws Exception {
        // Launching already opens the notification permission dialog, which this first answer
        // closes.
        ActivityController<MainActivity> activity = Page.launch();
        // The user turns down the dialog that the app opens on start.
        Page.answerPermissionDialog(activity.get(), false);
        CordovaPlugin plugin = plugin(activity);
        // hasPermission answers 0 or 1 as a number, read here as "OK:0" after the denial.
        assertEquals("OK:0", Page.exec(plugin, "hasPermission").last());

        for (boolean grant : new boolean[] {false, true}) {
            // requestPermission sends nothing until the dialog result arrives, so last is still
            // null; afterwards the same Answer holds 0 or 1.
            Page.Answer asked = Page.exec(plugin, "requestPermission");
            assertNull(asked.last());
            Page.answerPermissionDialog(activity.get(), grant);
            assertEquals(grant ? "OK:1" : "OK:0", asked.last());
        }
        assertEquals("OK:1", Page.exec(plugin, "hasPermission").last());
    }

    @Test
    public void dailyTipsAreArmedShownWhenDueArmedForTheNextDayAndCancelled() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        CordovaPlugin plugin = plugin(Page.launch());
        // Tip 1 has every field, tip 2 only its time, and the third tip has an id of zero.
        JSONArray tips = new JSONArray("[{\"id\":1,\"hour\":8,\"minute\":30,\"title\":\"Dica 1\","
            + "\"text\":\"Use o multímetro\",\"url\":\"manuais.html\"},{\"id\":2,\"hour\":20,\"minute\":0},"
            + "{\"id\":0,\"hour\":9,\"minute\":0}]");

        // The answer is awaited because it may come after execute returns.
        assertEquals("OK:OK", Page.exec(plugin, "schedulePromos", tips).await());
        // The tip with id 0 is stored but never armed.
        assertEquals(3, TalsatiaNotificationScheduler.loadPromos(app).length());
        List<Long> triggers = new ArrayList<>();
        // There is one alarm per tip with a non-zero id, each at the next occurrence of its hour
        // and minute.
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) triggers.add(alarm.triggerAtTime);
        assertEquals(2, triggers.size());
        assertTrue(triggers.contains(TalsatiaNotificationScheduler.nextTriggerMillis(8, 30)));
        assertTrue(triggers.contains(TalsatiaNotificationScheduler.nextTriggerMillis(20, 0)));

        // Firing tip 1 must both post notification 1 and arm tip 1 again, hence the wait on both
        // conditions.
        alarms.fireAlarm(alarmFor(1));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Page.waitUntil(() -> shadowOf(notifications).getNotification(1) != null && alarmFor(1) != null);
        Notification shown = shadowOf(notifications).getNotification(1);
        assertEquals("Dica 1", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Use o multímetro", shown.extras.getString(Notification.EXTRA_TEXT));
        // The tip is armed again for the next 8:30, the same instant nextTriggerMillis gives now.
        assertEquals(TalsatiaNotificationScheduler.nextTriggerMillis(8, 30), alarmFor(1).triggerAtTime);

        // cancelAll removes every alarm and the stored tips.
        assertEquals("OK:OK", Page.exec(plugin, "cancelAll").await());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, TalsatiaNotificationScheduler.loadPromos(app).length());
    }

    @Test
    public void storedTipsAreArmedAgainWhenTheAppStarts() throws Exception {
        // savePromos only stores the tips; nothing is armed until the activity starts.
        TalsatiaNotificationScheduler.savePromos(app, new JSONArray("[{\"id\":5,\"hour\":7,\"minute\":15}]"));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // Starting the activity arms the tip read from storage.
        Page.launch();

        assertEquals(TalsatiaNotificationScheduler.nextTriggerMillis(7, 15), alarmFor(5).triggerAtTime);
    }

    @Test
    public void exactAlarmPermissionAndSettings() throws Exception {
        ActivityController<MainActivity> activity = Page.launch();
        CordovaPlugin plugin = plugin(activity);
        // This is a static switch in the shadow; both states are tried on the same plug-in.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertEquals("OK:0", Page.exec(plugin, "canScheduleExactAlarms").last());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertEquals("OK:1", Page.exec(plugin, "canScheduleExactAlarms").last());

        assertEquals("OK:OK", Page.exec(plugin, "openExactAlarmSettings").last());
        Intent started = shadowOf(activity.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, started.getAction());
        // The settings intent names this app's package as a package: URI.
        assertEquals("package:br.com.talsatia", started.getDataString());
    }

    @Test
    public void batteryAndNotificationSettingsFallBackWhenAScreenCannotStart() throws Exception {
        CordovaPlugin plugin = plugin(Page.launch());
        PowerManager power = app.getSystemService(PowerManager.class);
        shadowOf(power).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        // Not ignoring battery optimization reads as optimized, 1; ignoring it reads as 0.
        assertEquals("OK:1", Page.exec(plugin, "isBatteryOptimized").last());
        shadowOf(power).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertEquals("OK:0", Page.exec(plugin, "isBatteryOptimized").last());

        // Only the screens made resolvable here can start; the others throw as on a device.
        shadowOf(app).checkActivities(true);
        resolvable(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        resolvable(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        while (shadowOf(app).getNextStartedActivity() != null) continue;

        // The drain loop above discarded the activities started earlier, at launch among them, so
        // the next one started is the plug-in's.
        assertEquals("OK:OK", Page.exec(plugin, "openBatterySettings").last());
        Intent battery = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:br.com.talsatia", battery.getDataString());

        assertEquals("OK:OK", Page.exec(plugin, "openNotificationSettings").last());
        // For notifications only the app-details screen is resolvable, so this intent shows the
        // plug-in fell back to it and still answered OK.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // An unknown action answers INVALID_ACTION.
        assertEquals("ERROR:INVALID_ACTION", Page.exec(plugin, "snooze").last());
    }

    @Test
    public void shownNotificationsPickChannelDefaultsTapAndPicture() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 by 8 PNG of zeroed pixels, so the picture path decodes real image bytes.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/foto.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png.toByteArray());
            }
        });
        server.start();
        try {
            String imageUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/foto.png";
            // The reminder delivered below passes an empty image URL yet still gets a picture;
            // this stored URL is the only other one set.
            TalsatiaExitReminderHelper.setPending(app, "Manual", "Compre", "manuais.html", imageUrl);

            // An alarm's broadcast, as AlarmManager sends it; the promo range ends at 9000.
            Notification tip = deliver(9000, "", null, "", imageUrl);
            assertEquals(TalsatiaNotificationPresenter.CHANNEL_ID_PROMO, tip.getChannelId());
            assertEquals("Manual do Técnico", tip.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("", tip.extras.getString(Notification.EXTRA_TEXT));
            assertTrue((tip.flags & Notification.FLAG_AUTO_CANCEL) != 0);
            assertEquals("android.app.Notification$BigTextStyle", tip.extras.getString(Notification.EXTRA_TEMPLATE));
            assertNotNull(tip.getLargeIcon());
            Intent tap = shadowOf(tip.contentIntent).getSavedIntent();
            assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
            // An empty page opens index.html.
            assertEquals("index.html", tap.getStringExtra("talsatia_notification_url"));

            Notification reminder = deliver(9001, "Manual", "Compre", "manuais.html", "");
            // 9001 is the exit reminder: it uses the manual channel and shows the picture in
            // BigPictureStyle.
            assertEquals(TalsatiaNotificationPresenter.CHANNEL_ID_MANUAL, reminder.getChannelId());
            assertEquals("android.app.Notification$BigPictureStyle",
                reminder.extras.getString(Notification.EXTRA_TEMPLATE));
            assertNotNull(reminder.extras.get(Notification.EXTRA_PICTURE));
            assertEquals("manuais.html",
                shadowOf(reminder.contentIntent).getSavedIntent().getStringExtra("talsatia_notification_url"));
        } finally {
            // The server stops at once, with no delay, whether or not an assertion failed.
            server.stop(0);
        }
    }

    @Test
    public void nextTriggerIsTodayBeforeTheTimeAndTomorrowOnceItHasBegun() {
        // The Calendar is moved to the start of the current minute, the instant nextTriggerMillis
        // would return for this hour and minute today.
        Calendar minute = Calendar.getInstance();
        minute.set(Calendar.SECOND, 0);
        minute.set(Calendar.MILLISECOND, 0);
        long thisMinute = minute.getTimeInMillis();
        int hour = minute.get(Calendar.HOUR_OF_DAY);
        int min = minute.get(Calendar.MINUTE);
        // The current minute has already begun, so the answer is tomorrow: at 14:37:20, (14, 37)
        // gives tomorrow at 14:37:00.
        assertEquals(thisMinute + DAY, TalsatiaNotificationScheduler.nextTriggerMillis(hour, min));

        // A minute two ahead has not begun, so the answer is today: at 14:37:20, (14, 39) gives
        // today at 14:39:00.
        minute.add(Calendar.MINUTE, 2);
        assertEquals(minute.getTimeInMillis(), TalsatiaNotificationScheduler.nextTriggerMillis(
            minute.get(Calendar.HOUR_OF_DAY), minute.get(Calendar.MINUTE)));
    }

    private ScheduledAlarm alarmFor(int id) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Alarms are matched by the id extra of their saved intent; the result is null when no
            // alarm carries that id.
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", 0) == id) return alarm;
        }
        return null;
    }

    private void resolvable(String action) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "Settings";
        // The data must be package: plus this app's package, as in the intent the plug-in starts,
        // or the screen stays unresolvable.
        Intent screen = new Intent(action).setData(Uri.parse("package:" + app.getPackageName()));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(screen, info);
    }

    private Notification deliver(int id, String title, String text, String url, String imageUrl) {
        // An explicit broadcast to the receiver, with the action and extras it reads for one
        // notification.
        app.sendBroadcast(new Intent(app, TalsatiaNotificationReceiver.class)
            .setAction(TalsatiaNotificationScheduler.ACTION_SHOW)
            .putExtra("id", id).putExtra("title", title).putExtra("text", text)
            .putExtra("url", url).putExtra("imageUrl", imageUrl));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The receiver may post after sendBroadcast returns, so the test polls the shadow for the
        // id.
        Page.waitUntil(() -> shadowOf(notifications).getNotification(id) != null);
        return shadowOf(notifications).getNotification(id);
    }
}
