/*
 * Builds and posts one notification from a title, text, tap url and optional image url, and puts
 * in defaults for missing values. The id decides the rest: ids at or above the scheduler's
 * exit-reminder id go to the manual channel and may get a banner image, while lower ids go to the
 * promo channel with the app logo as large icon. Tapping the notification opens MainActivity with
 * the url as an extra. The channel is created again before each post, and nothing is posted when
 * the manager is missing or, on API 33+, when POST_NOTIFICATIONS is not granted.
 */
package br.com.talsatia.notifications;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import br.com.talsatia.MainActivity;

/**
 * Exibe qualquer notificação do app Manual do Técnico com logo e foto ilustrativa.
 */
public final class TalsatiaNotificationPresenter {

    /**
     * One channel per kind of notification. ensureChannel and show pick between them with the same
     * id threshold, so both checks must stay in step or a notification would target a channel that
     * was never created.
     */
    static final String CHANNEL_ID_PROMO = "talsatia_promo";
    static final String CHANNEL_ID_MANUAL = "talsatia_manual_purchase";
    static final String CHANNEL_NAME_PROMO = "Dicas do Manual do Técnico";
    static final String CHANNEL_NAME_MANUAL = "Lembretes de manuais";

    private TalsatiaNotificationPresenter() {}

    /**
     * Overload with no image. Promo ids never load an image anyway, so promo callers lose nothing
     * by using it.
     */
    public static void show(
        Context context,
        int notificationId,
        String title,
        String text,
        String actionUrl
    ) {
        show(context, notificationId, title, text, actionUrl, null);
    }

    /**
     * Does all its work on the calling thread, including the image load and the bitmap drawing.
     * The receiver calls it from its own worker thread.
     */
    public static void show(
        Context context,
        int notificationId,
        String title,
        String text,
        String actionUrl,
        String imageUrl
    ) {
        // A null context posts nothing.
        if (context == null) return;
        Context appContext = context.getApplicationContext();
        // An empty or null title becomes the app name, null text becomes empty, and a null or
        // empty url becomes "index.html", so the activity always gets a non-empty url extra.
        String safeTitle = title != null && !title.isEmpty() ? title : "Manual do Técnico";
        String safeText = text != null ? text : "";
        String safeUrl = actionUrl != null && !actionUrl.isEmpty() ? actionUrl : "index.html";

        // On API 26+ a notification sent to a channel that doesn't exist is not shown, so the
        // channel has to exist before notify.
        ensureChannel(appContext, notificationId);

        Intent openApp = new Intent(appContext, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity at the top of the stack
        // instead of stacking a new one.
        openApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // MainActivity has to read this same extra key to open the page.
        openApp.putExtra("talsatia_notification_url", safeUrl);

        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The request code is offset per notification id (9001 gives 14001). With
        // FLAG_UPDATE_CURRENT, a shared code would overwrite the url extra of a notification that
        // is still visible.
        PendingIntent contentIntent = PendingIntent.getActivity(
            appContext,
            notificationId + 5000,
            openApp,
            pendingFlags
        );

        // For example, id 9001 goes to the manual channel and id 3 goes to the promo channel.
        String channelId = notificationId >= TalsatiaNotificationScheduler.EXIT_REMINDER_ID
            ? CHANNEL_ID_MANUAL
            : CHANNEL_ID_PROMO;
        // Priority, defaults and visibility take effect below API 26. From API 26 on, the
        // channel's IMPORTANCE_HIGH and lock-screen setting govern instead.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, channelId)
            .setSmallIcon(appIconResId(appContext))
            .setContentTitle(safeTitle)
            .setContentText(safeText)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // Only manual-channel ids may get a banner, so any imageUrl passed with a promo id is
        // ignored.
        boolean allowImageDownload = notificationId >= TalsatiaNotificationScheduler.EXIT_REMINDER_ID;
        Bitmap banner = allowImageDownload
            ? TalsatiaNotificationImageLoader.load(imageUrl)
            : null;
        if (banner != null) {
            builder.setLargeIcon(banner);
            NotificationCompat.BigPictureStyle bigPicture = new NotificationCompat.BigPictureStyle()
                .bigPicture(banner)
                .setSummaryText(safeText);
            // Showing the big picture while collapsed is applied only on API 31+.
            if (Build.VERSION.SDK_INT >= 31) {
                bigPicture.showBigPictureWhenCollapsed(true);
            }
            builder.setStyle(bigPicture);
        } else {
            // With no banner, the long text can expand, and the drawn app icon is used as the
            // large icon when one can be rendered.
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(safeText));
            Bitmap logo = appIconBitmap(appContext);
            if (logo != null) {
                builder.setLargeIcon(logo);
            }
        }

        // The notification is built before the permission check, so a denied permission still
        // costs the build and any image load.
        Notification notification = builder.build();
        NotificationManager manager = (NotificationManager) appContext.getSystemService(
            Context.NOTIFICATION_SERVICE
        );
        if (manager == null) return;

        // Without the runtime permission on API 33+ the method returns quietly, and the caller is
        // never told.
        if (Build.VERSION.SDK_INT >= 33) {
            if (
                ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED
            ) {
                return;
            }
        }
        // A SecurityException from notify is swallowed, so a failed post is also silent.
        try {
            manager.notify(notificationId, notification);
        } catch (SecurityException ignored) {}
    }

    /**
     * Creating a channel whose id already exists does not change its importance; only the name and
     * description are updated. Calling this before every post is therefore harmless, but raising
     * the importance here would not affect channels already installed.
     */
    private static void ensureChannel(Context context, int notificationId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;

        boolean manual = notificationId >= TalsatiaNotificationScheduler.EXIT_REMINDER_ID;
        String channelId = manual ? CHANNEL_ID_MANUAL : CHANNEL_ID_PROMO;
        String channelName = manual ? CHANNEL_NAME_MANUAL : CHANNEL_NAME_PROMO;
        NotificationChannel channel = new NotificationChannel(
            channelId,
            channelName,
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription(
            manual
                ? "Lembrete para adquirir manual visualizado no app."
                : "Lembretes diários sobre ferramentas e conteúdos do app."
        );
        channel.enableVibration(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(channel);
    }

    /**
     * Picks the small icon in this order: drawable ic_notification, then mipmap
     * ic_launcher_monochrome, then the system default. getIdentifier returns 0 when a name is
     * absent.
     */
    static int appIconResId(Context context) {
        int small = drawableResId(context, "ic_notification");
        if (small != 0) return small;
        int mono = mipmapResId(context, "ic_launcher_monochrome");
        if (mono != 0) return mono;
        return android.R.drawable.sym_def_app_icon;
    }

    private static int drawableResId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * Size of the large icon in dp. For example, a density of 2.75 gives round(176) = 176 px.
     */
    private static final float LARGE_ICON_DP = 64f;

    /**
     * Prefers the launcher foreground mipmap and then ic_launcher. It returns 0 when neither
     * exists, and the caller then falls back to the package icon.
     */
    private static int appLargeIconResId(Context context) {
        int foreground = mipmapResId(context, "ic_launcher_foreground");
        if (foreground != 0) return foreground;
        return mipmapResId(context, "ic_launcher");
    }

    /**
     * The floor of 1 keeps createBitmap from getting a zero size on a degenerate density.
     */
    private static int largeIconTargetPx(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.max(1, Math.round(LARGE_ICON_DP * density));
    }

    private static int mipmapResId(Context context, String name) {
        return context.getResources().getIdentifier(name, "mipmap", context.getPackageName());
    }

    /**
     * Draws the app icon into a square ARGB bitmap of the large-icon size. Any failure while
     * resolving or drawing returns null, and show then skips the large icon.
     */
    private static Bitmap appIconBitmap(Context context) {
        try {
            int size = largeIconTargetPx(context);
            int resId = appLargeIconResId(context);
            Drawable drawable =
                resId != 0 ? ContextCompat.getDrawable(context, resId) : null;
            if (drawable == null) {
                drawable = context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
            }
            if (drawable == null) return null;
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Setting the bounds to the whole canvas scales the drawable to fill the target size.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (Exception ignored) {
            return null;
        }
    }
}
