/*
 * Foreground service that times the exit reminder. An ACTION_CANCEL Intent stops any countdown.
 * Any other start, while the reminder is enabled, posts one delayed task on the main thread, shows
 * a low-importance ongoing notification and holds a partial wake lock. When the task runs it
 * rereads the preferences, shows the reminder, disarms it through the helper, cancels the
 * scheduler alarm and stops. cancelCountdown and releaseWakeLock reset the per-instance handler,
 * pending task and wake lock.
 */
package br.com.talsatia.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

/**
 * Conta o atraso do lembrete de saída em um foreground service e então mostra a notificação.
 */
public class TalsatiaExitReminderService extends Service {

    static final String ACTION_START = "br.com.talsatia.EXIT_REMINDER_START";
    static final String ACTION_CANCEL = "br.com.talsatia.EXIT_REMINDER_CANCEL";
    /**
     * Id of the ongoing countdown notification, kept apart from the reminder's own id.
     */
    private static final int FG_NOTIFICATION_ID = 9000;
    private static final String FG_CHANNEL_ID = "talsatia_exit_countdown";

    private Handler handler;
    private Runnable showRunnable;
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        super.onCreate();
        // Main-looper handler, so the countdown task and the notification run on the main thread.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is checked before the enabled flag, so it works even after the reminder has been
        // disarmed.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelCountdown();
            stopForegroundSafely();
            // stopSelf(startId) stops the service only if no newer start request has arrived
            // since.
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        Context app = getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences(
                TalsatiaExitReminderHelper.PREFS, Context.MODE_PRIVATE);
        if (!prefs.getBoolean(TalsatiaExitReminderHelper.KEY_ENABLED, false)) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        // A null Intent or a missing extra uses the one-minute default. Values under one second
        // are replaced too, so 500 becomes 60000.
        long delayMs = intent != null
                ? intent.getLongExtra("delayMs", TalsatiaExitReminderHelper.DEFAULT_DELAY_MS)
                : TalsatiaExitReminderHelper.DEFAULT_DELAY_MS;
        if (delayMs < 1000L) {
            delayMs = TalsatiaExitReminderHelper.DEFAULT_DELAY_MS;
        }

        // Clears any earlier task and wake lock, so repeated starts leave a single countdown.
        cancelCountdown();
        ensureForegroundChannel(app);
        startForeground(FG_NOTIFICATION_ID, buildForegroundNotification(app));
        // The lock lasts 10 s longer than the delay, 70000 ms for the default, and expires on its
        // own if the task never runs.
        acquireWakeLock(delayMs + 10_000L);

        // Enabled is checked again at fire time because clearPending may run during the countdown.
        // After showing notification 9001 the reminder is disarmed, so it fires once per
        // setPending.
        showRunnable = () -> {
            if (!prefs.getBoolean(TalsatiaExitReminderHelper.KEY_ENABLED, false)) {
                releaseWakeLock();
                stopForegroundSafely();
                stopSelf();
                return;
            }
            String title = prefs.getString(TalsatiaExitReminderHelper.KEY_TITLE, "Manual do Técnico");
            String text = prefs.getString(TalsatiaExitReminderHelper.KEY_TEXT, "");
            String url = prefs.getString(TalsatiaExitReminderHelper.KEY_URL, "manuais.html");
            String imageUrl = prefs.getString(TalsatiaExitReminderHelper.KEY_IMAGE_URL, "");
            TalsatiaNotificationPresenter.show(
                    app, TalsatiaNotificationScheduler.EXIT_REMINDER_ID, title, text, url, imageUrl);
            TalsatiaExitReminderHelper.clearPending(app);
            TalsatiaNotificationScheduler.cancelExitReminder(app);
            releaseWakeLock();
            stopForegroundSafely();
            stopSelf();
        };
        handler.postDelayed(showRunnable, delayMs);
        // If the system kills the service it is not restarted; the stored trigger time and the
        // alarm are left as they are.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removes the pending task so it cannot run after the service is gone.
        cancelCountdown();
        super.onDestroy();
    }

    private void cancelCountdown() {
        if (handler != null && showRunnable != null) {
            handler.removeCallbacks(showRunnable);
            showRunnable = null;
        }
        releaseWakeLock();
    }

    private void acquireWakeLock(long timeoutMs) {
        releaseWakeLock();
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm == null) {
                return;
            }
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "talsatia:exit_reminder");
            wakeLock.acquire(timeoutMs);
        } catch (Exception ignored) {
        }
    }

    private void releaseWakeLock() {
        // A timed lock may already have expired, and the isHeld check avoids releasing a lock that
        // is no longer held.
        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
            } catch (Exception ignored) {
            }
        }
        wakeLock = null;
    }

    private void stopForegroundSafely() {
        try {
            // Leaves the foreground state and removes the ongoing notification.
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (Exception ignored) {
        }
    }

    private static void ensureForegroundChannel(Context context) {
        // Notification channels exist only from API 26. Creating a channel that already exists
        // does not reset the user's settings for it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
                FG_CHANNEL_ID,
                "Lembrete de manual",
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Prepara lembrete após sair do app.");
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
    }

    /**
     * Builds the silent, ongoing notification shown while the countdown runs.
     */
    private static Notification buildForegroundNotification(Context context) {
        ensureForegroundChannel(context);
        return new NotificationCompat.Builder(context, FG_CHANNEL_ID)
                .setSmallIcon(TalsatiaNotificationPresenter.appIconResId(context))
                .setContentTitle("Manual do Técnico")
                .setContentText("Lembrete em 1 minuto se você não voltar ao app.")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setSilent(true)
                .build();
    }
}
