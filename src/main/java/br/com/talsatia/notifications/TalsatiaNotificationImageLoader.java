/*
 * Fetches an image over http or https and decodes it to a Bitmap, returning null instead of
 * throwing on every failure. Every exit path, the early returns included, passes through the
 * finally block that disconnects the connection.
 */
package br.com.talsatia.notifications;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Baixa a foto ilustrativa da notificação. Runs on the alarm receiver's worker thread.
 */
final class TalsatiaNotificationImageLoader {

    /**
     * These bound how long the worker thread can block on a slow host: 8 s to connect, then 10 s
     * for each read.
     */
    private static final int CONNECT_TIMEOUT_MS = 8_000;
    private static final int READ_TIMEOUT_MS = 10_000;

    private TalsatiaNotificationImageLoader() {}

    /** The decoded image at an http(s) URL; null for a null or empty URL and on any failure. */
    static Bitmap load(String imageUrl) {
        if (imageUrl == null || imageUrl.isEmpty()) return null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(imageUrl);
            String protocol = url.getProtocol();
            // Other schemes that URL accepts, such as file or jar, give null here before any
            // connection is opened.
            if (!"http".equals(protocol) && !"https".equals(protocol)) return null;
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            // Only 200 counts; any other code, 204 or 404 for instance, gives null without the
            // body being read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (InputStream in = connection.getInputStream()) {
                // decodeStream returns null when the bytes are not an image it can decode.
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception ignored) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
