/*
 * Static helpers that report whether Android battery optimization applies to the app and open the
 * matching system settings screens. Each opener tries intents from most to least specific and
 * moves on when startActivity throws, for instance when no activity handles the intent. After the
 * last attempt fails it gives up silently. FLAG_ACTIVITY_NEW_TASK is added every time so that any
 * Context, including an application context, can launch these screens.
 */
package br.com.talsatia.notifications;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;

/** Detecção e atalhos de economia de bateria (Samsung e outros fabricantes). */
public final class TalsatiaDevicePowerHelper {

    private TalsatiaDevicePowerHelper() {
    }

    /** Retorna 1 se o app está sujeito à otimização de bateria, senão 0. */
    public static int isBatteryOptimized(Context context) {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A missing service or any exception reports 0, the same value as not optimized.
            if (pm == null) {
                return 0;
            }
            return pm.isIgnoringBatteryOptimizations(context.getPackageName()) ? 0 : 1;
        } catch (Exception ignored) {
            return 0;
        }
    }

    /** Tenta abrir a tela de exceção de bateria do app. */
    public static void openBatteryUnrestrictedSettings(Context context) {
        String pkg = context.getPackageName();
        // Samsung One UI
        try {
            // Vendor-specific action; if no screen handles it, startActivity throws and the
            // standard dialog is tried next.
            Intent samsung = new Intent();
            samsung.setAction("com.samsung.android.sm.ACTION_OPEN_APP_BATTERY_SETTINGS");
            samsung.putExtra("packageName", pkg);
            samsung.putExtra("android.intent.extra.PACKAGE_NAME", pkg);
            samsung.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(samsung);
            return;
        } catch (Exception ignored) {
        }

        // Diálogo padrão Android
        try {
            // Standard per-app exemption prompt, aimed at this package through the package: URI.
            Intent direct = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            direct.setData(Uri.parse("package:" + pkg));
            direct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(direct);
            return;
        } catch (Exception ignored) {
        }

        try {
            // Last resort: the full list of optimization exemptions, with no app preselected.
            Intent list = new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            list.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(list);
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens the app's notification settings, falling back to the app's details page if that screen
     * cannot be started.
     */
    public static void openNotificationSettings(Context context) {
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ignored) {
            try {
                Intent fallback = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                fallback.setData(Uri.parse("package:" + context.getPackageName()));
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(fallback);
            } catch (Exception ignored2) {
            }
        }
    }
}
