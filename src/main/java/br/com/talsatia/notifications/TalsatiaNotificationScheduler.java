/*
 * Schedules notifications with AlarmManager and keeps the daily promo list as a JSON string in
 * preferences. Each promo object carries an id, hour, minute, title, text and url. Its id is both
 * the PendingIntent request code and the notification id, so it must be non-zero, unique and below
 * the exit-reminder id, because the receiver treats larger ids as the exit reminder. Alarms fire
 * only once: scheduleNext arms the next occurrence, the receiver calls it again after each
 * delivery, and rescheduleFromStorage re-arms the whole stored list. The exit reminder is a single
 * delayed alarm that always uses id 9001.
 */
package br.com.talsatia.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Agenda dicas diárias e lembrete ao sair do app usando AlarmManager.
 */
public final class TalsatiaNotificationScheduler {

    /**
     * The promo list lives in its own preferences file, apart from the exit-reminder preferences
     * the receiver reads.
     */
    static final String PREFS             = "talsatia_notifications";
    static final String KEY_PROMOS        = "promos_json";
    static final String ACTION_SHOW       = "br.com.talsatia.SHOW_NOTIFICATION";
    /** ID reservado para o lembrete ao sair do app (não é dica). */
    static final int EXIT_REMINDER_ID     = 9001;

    private TalsatiaNotificationScheduler() {}

    /**
     * Replaces the whole stored list.
     */
    static void savePromos(Context context, JSONArray promos) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_PROMOS, promos.toString()).apply();
    }

    /**
     * Never returns null: a missing key gives "[]", and corrupt JSON gives an empty array.
     */
    static JSONArray loadPromos(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            String raw = prefs.getString(KEY_PROMOS, "[]");
            return new JSONArray(raw != null ? raw : "[]");
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    /**
     * Finds each stored promo's alarm without creating one and cancels both the alarm and the
     * PendingIntent. It then deletes the stored list, so the receiver finds no promo to re-arm.
     * The exit reminder is not touched.
     */
    static void cancelAll(Context context) {
        JSONArray promos = loadPromos(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;
        for (int i = 0; i < promos.length(); i++) {
            JSONObject promo = promos.optJSONObject(i);
            if (promo == null) continue;
            int id = promo.optInt("id", 0);
            if (id == 0) continue;
            // The lookup matches on receiver, action and request code; extras play no part.
            // FLAG_NO_CREATE returns null when no alarm exists for that id.
            PendingIntent pending = buildAlarmPendingIntent(context, id, promo, PendingIntent.FLAG_NO_CREATE);
            if (pending != null) {
                alarmManager.cancel(pending);
                pending.cancel();
            }
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit().remove(KEY_PROMOS).apply();
    }

    /**
     * Cancelling before saving matters: cancelAll reads the old list, so ids dropped from the new
     * list lose their alarms. Saving first would leave those alarms orphaned.
     */
    static void scheduleAll(Context context, JSONArray promos) {
        cancelAll(context);
        savePromos(context, promos);
        for (int i = 0; i < promos.length(); i++) {
            JSONObject promo = promos.optJSONObject(i);
            if (promo == null) continue;
            scheduleNext(context, promo);
        }
    }

    /**
     * Re-arms without cancelling first. Setting an alarm for an equal PendingIntent replaces the
     * earlier one, so this never duplicates alarms. An empty list does nothing.
     */
    static void rescheduleFromStorage(Context context) {
        JSONArray promos = loadPromos(context);
        if (promos.length() == 0) return;
        for (int i = 0; i < promos.length(); i++) {
            JSONObject promo = promos.optJSONObject(i);
            if (promo == null) continue;
            scheduleNext(context, promo);
        }
    }

    /**
     * hour defaults to 8 and minute to 0. A promo without an id is skipped.
     */
    static void scheduleNext(Context context, JSONObject promo) {
        int id = promo.optInt("id", 0);
        int hour = promo.optInt("hour", 8);
        int minute = promo.optInt("minute", 0);
        if (id == 0) return;

        long triggerAt = nextTriggerMillis(hour, minute);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;

        PendingIntent pending = buildAlarmPendingIntent(context, id, promo, PendingIntent.FLAG_UPDATE_CURRENT);
        if (pending == null) return;

        scheduleAlarm(alarmManager, triggerAt, pending);
    }

    /**
     * On API 31+ an exact alarm is used only when the app may schedule one; otherwise an inexact
     * alarm is used, which the system may defer. If a SecurityException is thrown, the inexact
     * call is tried instead, and a failure there leaves no alarm at all.
     */
    private static void scheduleAlarm(AlarmManager alarmManager, long triggerAt, PendingIntent pending) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (alarmManager.canScheduleExactAlarms()) {
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        triggerAt,
                        pending
                    );
                } else {
                    alarmManager.setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        triggerAt,
                        pending
                    );
                }
            } else {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerAt,
                    pending
                );
            }
        } catch (SecurityException ignored) {
            try {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending);
            } catch (Exception ignored2) {}
        }
    }

    /**
     * Returns the next time matching hour:minute. At 09:30, hour 8 has already passed today, so it
     * gives 08:00 tomorrow, while hour 10 gives 10:00 today. A time exactly equal to now counts as
     * passed.
     */
    static long nextTriggerMillis(int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        if (cal.getTimeInMillis() <= System.currentTimeMillis()) {
            cal.add(Calendar.DAY_OF_YEAR, 1);
        }
        return cal.getTimeInMillis();
    }

    /**
     * Aviso único (não recorrente) após o usuário sair do app WebView.
     */
    static void scheduleExitReminder(
        Context context,
        long delayMs,
        String title,
        String text,
        String url
    ) {
        scheduleExitReminder(context, delayMs, title, text, url, "");
    }

    /**
     * Schedules one reminder that fires after a delay from now. Any earlier pending reminder is
     * cancelled first, so at most one is waiting.
     */
    static void scheduleExitReminder(
        Context context,
        long delayMs,
        String title,
        String text,
        String url,
        String imageUrl
    ) {
        // A delay under one second, including 0 or a negative value, is replaced with the helper's
        // default delay.
        if (delayMs < 1000L) delayMs = TalsatiaExitReminderHelper.DEFAULT_DELAY_MS;
        cancelExitReminder(context);
        long triggerAt = System.currentTimeMillis() + delayMs;

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;

        PendingIntent pending = buildExitReminderPendingIntent(
            context,
            title,
            text,
            url,
            imageUrl,
            PendingIntent.FLAG_UPDATE_CURRENT
        );
        if (pending == null) return;

        scheduleAlarm(alarmManager, triggerAt, pending);
    }

    /**
     * Blank extras are enough to find the alarm, because matching ignores extras. FLAG_NO_CREATE
     * returns null when no reminder is scheduled.
     */
    static void cancelExitReminder(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;
        PendingIntent pending = buildExitReminderPendingIntent(
            context,
            "",
            "",
            "",
            "",
            PendingIntent.FLAG_NO_CREATE
        );
        if (pending != null) {
            alarmManager.cancel(pending);
            pending.cancel();
        }
    }

    /**
     * Uses the same receiver and action as the promo alarms, so the fixed request code 9001 alone
     * keeps this alarm apart from every promo. A missing url defaults to "manuais.html", and
     * oneshot tells the receiver not to re-arm.
     */
    private static PendingIntent buildExitReminderPendingIntent(
        Context context,
        String title,
        String text,
        String url,
        String imageUrl,
        int extraFlags
    ) {
        try {
            Intent intent = new Intent(context, TalsatiaNotificationReceiver.class);
            intent.setAction(ACTION_SHOW);
            intent.putExtra("id", EXIT_REMINDER_ID);
            intent.putExtra("title", title != null ? title : "Manual do Técnico");
            intent.putExtra("text", text != null ? text : "");
            intent.putExtra(
                "url",
                url != null && !url.isEmpty() ? url : "manuais.html"
            );
            intent.putExtra("imageUrl", imageUrl != null ? imageUrl : "");
            intent.putExtra("oneshot", true);

            // FLAG_UPDATE_CURRENT writes the new title and text into an existing matching
            // PendingIntent instead of keeping the old extras.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE | extraFlags;
            return PendingIntent.getBroadcast(context, EXIT_REMINDER_ID, intent, flags);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Promo intents carry no oneshot or imageUrl extra, so the receiver treats them as recurring
     * and posts them without a banner. Returns null if building the intent fails.
     */
    private static PendingIntent buildAlarmPendingIntent(
        Context context,
        int id,
        JSONObject promo,
        int extraFlags
    ) {
        try {
            Intent intent = new Intent(context, TalsatiaNotificationReceiver.class);
            intent.setAction(ACTION_SHOW);
            intent.putExtra("id", id);
            intent.putExtra("hour", promo.optInt("hour", 8));
            intent.putExtra("minute", promo.optInt("minute", 0));
            intent.putExtra("title", promo.optString("title", "Manual do Técnico"));
            intent.putExtra("text", promo.optString("text", ""));
            intent.putExtra("url", promo.optString("url", "index.html"));

            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE | extraFlags;
            return PendingIntent.getBroadcast(context, id, intent, flags);
        } catch (Exception ignored) {
            return null;
        }
    }
}
