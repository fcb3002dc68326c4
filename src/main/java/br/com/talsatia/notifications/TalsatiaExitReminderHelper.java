/*
 * Keeps the exit reminder's content and countdown state in one SharedPreferences file, and starts
 * or cancels the countdown from activity lifecycle events. setPending arms the reminder. Leaving
 * or stopping the app then records a trigger time one minute ahead and starts both a scheduler
 * alarm and a foreground countdown service. Coming back before that time cancels both. Writes use
 * commit() so that the service, which reads the same file, sees them at once.
 */
package br.com.talsatia.notifications;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

/** Lembrete ~1 min após o usuário sair para outro app. */
public final class TalsatiaExitReminderHelper {

    public static final String PREFS = "talsatia_exit_reminder";
    public static final String KEY_ENABLED = "enabled";
    public static final String KEY_TITLE = "title";
    public static final String KEY_TEXT = "text";
    public static final String KEY_URL = "url";
    public static final String KEY_IMAGE_URL = "image_url";
    /**
     * 0 means no countdown is running; any other value is the wall-clock time in ms when the
     * reminder is due.
     */
    public static final String KEY_TRIGGER_AT = "trigger_at_ms";

    public static final long DEFAULT_DELAY_MS = 60_000L;

    private TalsatiaExitReminderHelper() {
    }

    /**
     * Null arguments fall back to defaults. The trigger is reset to 0 so the next departure
     * schedules afresh and is not taken for a running countdown.
     */
    public static void setPending(Context context, String title, String text, String url, String imageUrl) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_ENABLED, true)
                .putString(KEY_TITLE, title != null ? title : "Manual do Técnico")
                .putString(KEY_TEXT, text != null ? text : "")
                .putString(KEY_URL, (url != null && !url.isEmpty()) ? url : "manuais.html")
                .putString(KEY_IMAGE_URL, imageUrl != null ? imageUrl : "")
                .putLong(KEY_TRIGGER_AT, 0L)
                .commit();
    }

    public static void setPending(Context context, String title, String text, String url) {
        setPending(context, title, text, url, "");
    }

    /**
     * Disarms the reminder: once enabled is false, scheduleIfPending does nothing and a running
     * service countdown stops at fire time.
     */
    public static void clearPending(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_ENABLED, false)
                .remove(KEY_TITLE)
                .remove(KEY_TEXT)
                .remove(KEY_URL)
                .remove(KEY_IMAGE_URL)
                .putLong(KEY_TRIGGER_AT, 0L)
                .commit();
        TalsatiaNotificationScheduler.cancelExitReminder(context);
    }

    public static void onUserLeavingApp(Context context) {
        scheduleIfPending(context);
    }

    public static void onAppBackgrounded(Context context) {
        scheduleIfPending(context);
    }

    /**
     * Only a countdown still in the future is cancelled, the alarm and the service's countdown
     * both. A trigger already past is left untouched.
     */
    public static void onAppForegrounded(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long triggerAt = prefs.getLong(KEY_TRIGGER_AT, 0L);
        if (triggerAt > System.currentTimeMillis()) {
            TalsatiaNotificationScheduler.cancelExitReminder(context);
            prefs.edit().putLong(KEY_TRIGGER_AT, 0L).commit();
            context.startService(new Intent(context, TalsatiaExitReminderService.class)
                    .setAction(TalsatiaExitReminderService.ACTION_CANCEL));
        }
    }

    /**
     * The 5-second margin handles the two back-to-back lifecycle calls. Leaving at t=0 sets the
     * trigger to 60000; onStop at t=200 sees 60000 > 5200 and returns. A trigger that is 0,
     * already past or less than 5 s away is replaced by a new one-minute countdown.
     */
    private static void scheduleIfPending(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!prefs.getBoolean(KEY_ENABLED, false)) {
            return;
        }
        long now = System.currentTimeMillis();
        long existingTrigger = prefs.getLong(KEY_TRIGGER_AT, 0L);
        if (existingTrigger > now + 5_000L) {
            return;
        }

        String title = prefs.getString(KEY_TITLE, "Manual do Técnico");
        String text = prefs.getString(KEY_TEXT, "");
        String url = prefs.getString(KEY_URL, "manuais.html");
        String imageUrl = prefs.getString(KEY_IMAGE_URL, "");
        long triggerAt = now + DEFAULT_DELAY_MS;
        // Stored before the alarm and the service start, so onAppForegrounded can tell that a
        // countdown is running.
        prefs.edit().putLong(KEY_TRIGGER_AT, triggerAt).commit();
        TalsatiaNotificationScheduler.scheduleExitReminder(
                context, DEFAULT_DELAY_MS, title, text, url, imageUrl);
        ContextCompat.startForegroundService(context,
                new Intent(context, TalsatiaExitReminderService.class)
                        .setAction(TalsatiaExitReminderService.ACTION_START)
                        .putExtra("delayMs", DEFAULT_DELAY_MS));
    }
}
