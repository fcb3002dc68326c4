/*
 * Exposes the notification features to the web layer as Cordova actions, chosen by name in
 * execute. Scheduling and cancelling promos and the exit-reminder alarm run on Cordova's thread
 * pool. Permission checks, settings screens and the pending-reminder calls run on the calling
 * thread. Each time the plugin initializes it re-arms the stored promo alarms. The
 * POST_NOTIFICATIONS request is asynchronous: its callback is held in a field until
 * onRequestPermissionResult answers 1 or 0.
 */
package br.com.talsatia.notifications;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.json.JSONArray;

/**
 * Plugin Cordova ponte para notificações nativas no Manual do Técnico.
 */
public class TalsatiaNotificationsPlugin extends CordovaPlugin {

    /**
     * The request code lets onRequestPermissionResult tell this plugin's request apart from any
     * other.
     */
    private static final int REQ_POST_NOTIFICATIONS = 91001;

    /**
     * Holds the callback of the latest permission request; a newer request replaces it.
     */
    private CallbackContext pendingPermissionCallback;

    @Override
    public void pluginInitialize() {
        super.pluginInitialize();
        // Re-arming from storage on start restores the promo alarms without waiting for the web
        // layer to send the list again.
        TalsatiaNotificationScheduler.rescheduleFromStorage(cordova.getActivity().getApplicationContext());
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        // Answers 1 or 0, never an error.
        if ("hasPermission".equals(action)) {
            callbackContext.success(hasPostNotificationsPermission() ? 1 : 0);
            return true;
        }
        if ("requestPermission".equals(action)) {
            requestPostNotificationsPermission(callbackContext);
            return true;
        }
        // args[0] must be the promo array. If it is missing or not an array, getJSONArray throws
        // and the message comes back as the error.
        if ("schedulePromos".equals(action)) {
            cordova.getThreadPool().execute(() -> {
                try {
                    JSONArray promos = args.getJSONArray(0);
                    TalsatiaNotificationScheduler.scheduleAll(
                        cordova.getActivity().getApplicationContext(),
                        promos
                    );
                    callbackContext.success();
                } catch (Exception e) {
                    callbackContext.error(e.getMessage());
                }
            });
            return true;
        }
        // Also deletes the stored list, so rescheduleFromStorage has nothing to restore
        // afterwards.
        if ("cancelAll".equals(action)) {
            cordova.getThreadPool().execute(() -> {
                TalsatiaNotificationScheduler.cancelAll(cordova.getActivity().getApplicationContext());
                callbackContext.success();
            });
            return true;
        }
        if ("canScheduleExactAlarms".equals(action)) {
            callbackContext.success(canScheduleExactAlarms() ? 1 : 0);
            return true;
        }
        if ("openExactAlarmSettings".equals(action)) {
            openExactAlarmSettings();
            callbackContext.success();
            return true;
        }
        // Positional args are title, text, url and imageUrl; any that are missing get the defaults
        // shown. This runs on the calling thread.
        if ("setExitReminderPending".equals(action)) {
            try {
                String title = args.optString(0, "Manual do Técnico");
                String text = args.optString(1, "");
                String url = args.optString(2, "manuais.html");
                String imageUrl = args.optString(3, "");
                TalsatiaExitReminderHelper.setPending(
                    cordova.getActivity().getApplicationContext(),
                    title,
                    text,
                    url,
                    imageUrl
                );
                callbackContext.success();
            } catch (Exception e) {
                callbackContext.error(e.getMessage());
            }
            return true;
        }
        if ("clearExitReminderPending".equals(action)) {
            TalsatiaExitReminderHelper.clearPending(cordova.getActivity().getApplicationContext());
            callbackContext.success();
            return true;
        }
        // Args are the delay in ms, title, text and url. No image url is passed, so the alarm
        // carries "" and the receiver uses the stored image url instead.
        if ("scheduleExitReminder".equals(action)) {
            cordova.getThreadPool().execute(() -> {
                try {
                    long delayMs = args.optLong(0, TalsatiaExitReminderHelper.DEFAULT_DELAY_MS);
                    String title = args.optString(1, "Manual do Técnico");
                    String text = args.optString(2, "");
                    String url = args.optString(3, "manuais.html");
                    TalsatiaNotificationScheduler.scheduleExitReminder(
                        cordova.getActivity().getApplicationContext(),
                        delayMs,
                        title,
                        text,
                        url
                    );
                    callbackContext.success();
                } catch (Exception e) {
                    callbackContext.error(e.getMessage());
                }
            });
            return true;
        }
        if ("cancelExitReminder".equals(action)) {
            TalsatiaNotificationScheduler.cancelExitReminder(cordova.getActivity().getApplicationContext());
            callbackContext.success();
            return true;
        }
        if ("isBatteryOptimized".equals(action)) {
            callbackContext.success(
                TalsatiaDevicePowerHelper.isBatteryOptimized(cordova.getActivity().getApplicationContext())
            );
            return true;
        }
        if ("openBatterySettings".equals(action)) {
            TalsatiaDevicePowerHelper.openBatteryUnrestrictedSettings(
                cordova.getActivity().getApplicationContext()
            );
            callbackContext.success();
            return true;
        }
        if ("openNotificationSettings".equals(action)) {
            TalsatiaDevicePowerHelper.openNotificationSettings(
                cordova.getActivity().getApplicationContext()
            );
            callbackContext.success();
            return true;
        }
        // Any unknown action gets the error "INVALID_ACTION" and returns false.
        callbackContext.error("INVALID_ACTION");
        return false;
    }

    /**
     * Below API 31 exact alarms need no grant, so the answer is true.
     */
    private boolean canScheduleExactAlarms() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        AlarmManager alarmManager = (AlarmManager) cordova.getActivity().getSystemService(
            Context.ALARM_SERVICE
        );
        return alarmManager != null && alarmManager.canScheduleExactAlarms();
    }

    /**
     * Does nothing below API 31. NEW_TASK lets the settings screen be started as its own task.
     */
    private void openExactAlarmSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
        intent.setData(Uri.parse("package:" + cordova.getActivity().getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        cordova.getActivity().startActivity(intent);
    }

    private boolean hasPostNotificationsPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        return ContextCompat.checkSelfPermission(
            cordova.getActivity(),
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Answers 1 at once when the permission is already granted or not needed. Otherwise the
     * callback is parked until the system reports the result.
     */
    private void requestPostNotificationsPermission(CallbackContext callbackContext) {
        if (hasPostNotificationsPermission()) {
            callbackContext.success(1);
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            callbackContext.success(1);
            return;
        }
        pendingPermissionCallback = callbackContext;
        PermissionHelper.requestPermission(
            this,
            REQ_POST_NOTIFICATIONS,
            Manifest.permission.POST_NOTIFICATIONS
        );
    }

    @Override
    public void onRequestPermissionResult(
        int requestCode,
        String[] permissions,
        int[] grantResults
    ) {
        // Ignores results for other request codes, or when no request is waiting.
        if (requestCode != REQ_POST_NOTIFICATIONS || pendingPermissionCallback == null) {
            return;
        }
        CallbackContext callback = pendingPermissionCallback;
        pendingPermissionCallback = null;
        // An empty result array, as when the dialog is dismissed, counts as denied.
        boolean granted =
            grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        callback.success(granted ? 1 : 0);
    }
}
