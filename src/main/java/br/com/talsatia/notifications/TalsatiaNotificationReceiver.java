/*
 * Handles the alarm broadcasts built by the scheduler. It reads the id, title, text, url and image
 * url extras and posts the notification through the presenter on a worker thread, then keeps the
 * schedule going. Promo ids are armed again for their next daily time from the stored promo list
 * unless the intent is marked oneshot. The exit reminder is shown only while its enabled flag is
 * set, and it is cleared after delivery.
 */
package br.com.talsatia.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Recebe broadcasts de alarme e exibe a notificação dentro de um WakeLock.
 */
public class TalsatiaNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        // goAsync keeps the broadcast open after onReceive returns. finish must run in the finally
        // block, or the system keeps treating the broadcast as unfinished.
        final PendingResult pendingResult = goAsync();
        final Context app = context.getApplicationContext();
        // A plain thread keeps the image load and the bitmap drawing off the main thread.
        new Thread(() -> {
            try {
                deliver(app, intent);
            } finally {
                pendingResult.finish();
            }
        }).start();
    }

    private void deliver(Context context, Intent intent) {
        int id = intent.getIntExtra("id", 0);
        String title = intent.getStringExtra("title");
        String text = intent.getStringExtra("text");
        String url = intent.getStringExtra("url");
        String imageUrl = intent.getStringExtra("imageUrl");

        // 0 is the default of getIntExtra, so an intent without an id is dropped.
        if (id == 0) return;
        // The exit reminder is delivered only while the enabled flag is true, and a missing flag
        // counts as false. A blank image url falls back to the one stored in the same preferences.
        if (id >= TalsatiaNotificationScheduler.EXIT_REMINDER_ID) {
            SharedPreferences prefs =
                context.getSharedPreferences(
                    TalsatiaExitReminderHelper.PREFS,
                    Context.MODE_PRIVATE
                );
            if (!prefs.getBoolean(TalsatiaExitReminderHelper.KEY_ENABLED, false)) {
                return;
            }
            if (imageUrl == null || imageUrl.isEmpty()) {
                imageUrl = prefs.getString(TalsatiaExitReminderHelper.KEY_IMAGE_URL, "");
            }
        }

        PowerManager.WakeLock wakeLock = null;
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                // A partial wake lock keeps the CPU running while the notification is built. The
                // 30 s timeout releases it even if the code below never does.
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "talsatia:notify_receiver");
                wakeLock.acquire(30_000L);
            }
            TalsatiaNotificationPresenter.show(context, id, title, text, url, imageUrl);
        } finally {
            // The timed lock may already have expired, and releasing a lock that is no longer held
            // would throw, so isHeld is checked first.
            if (wakeLock != null && wakeLock.isHeld()) {
                try {
                    wakeLock.release();
                } catch (Exception ignored) {}
            }
        }

        // Alarms fire only once, so each recurring promo re-arms itself after it is shown. For
        // example, promo 3 set for 08:00 fires and is booked for 08:00 the next day. The promo is
        // read from storage rather than from the intent, so one that was cancelled or removed
        // stops recurring.
        boolean oneshot = intent.getBooleanExtra("oneshot", false);
        if (!oneshot && id < TalsatiaNotificationScheduler.EXIT_REMINDER_ID) {
            JSONObject promo = findStoredPromo(context, id);
            if (promo != null) {
                TalsatiaNotificationScheduler.scheduleNext(context, promo);
            }
        } else if (id >= TalsatiaNotificationScheduler.EXIT_REMINDER_ID) {
            TalsatiaExitReminderHelper.clearPending(context);
        }
    }

    /**
     * Scans linearly and returns the first match, so if ids are duplicated only the first entry
     * counts. It returns null when nothing matches.
     */
    private JSONObject findStoredPromo(Context context, int id) {
        JSONArray promos = TalsatiaNotificationScheduler.loadPromos(context);
        for (int i = 0; i < promos.length(); i++) {
            JSONObject promo = promos.optJSONObject(i);
            if (promo != null && promo.optInt("id", 0) == id) {
                return promo;
            }
        }
        return null;
    }
}
