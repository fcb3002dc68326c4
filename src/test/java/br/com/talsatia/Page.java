/*
 * Plays the web page's role for the tests. It launches MainActivity through the full Robolectric
 * lifecycle, finds the Cordova web view and its plug-ins, and calls execute as cordova.exec would.
 * Every PluginResult is recorded in an Answer. Plug-ins may answer from another thread or only
 * after a later intent, so answers are read through waitUntil, which idles the main looper between
 * polls until a condition holds or 10 s pass.
 */
package br.com.talsatia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The page's side in the tests: MainActivity launched as Android launches it, plug-ins called as
 * cordova.exec calls them, and their answers recorded as the page's callback would get them.
 */
public final class Page {

    private Page() {}

    public static ActivityController<MainActivity> launch(Intent intent) {
        // setup runs create, start, postCreate, resume and visible, so the web view and its
        // plug-ins exist when it returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    public static ActivityController<MainActivity> launch() {
        // This is the launcher intent as the home screen sends it, with no notification page
        // extra.
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Cordova gives its WebView the id 100. */
    public static SystemWebView webView(Activity activity) {
        return activity.findViewById(100);
    }

    public static CordovaPlugin plugin(Activity activity, String service) {
        // The plug-in is reached through the Cordova web view's PluginManager by its service name.
        return webView(activity).getCordovaWebView().getPluginManager().getPlugin(service);
    }

    public static Answer exec(CordovaPlugin plugin, String action, Object... args) throws Exception {
        Answer answer = new Answer();
        // The varargs become the JSONArray of arguments, empty when none are given. The boolean
        // that execute returns is ignored; only what reaches the Answer is checked.
        plugin.execute(action, new JSONArray(args), answer);
        return answer;
    }

    /** Answers the system permission dialog that the activity opened last, as Android does. */
    public static void answerPermissionDialog(Activity activity, boolean grant) {
        ShadowActivity.IntentForResult dialog;
        do {
            // Activities started for result before the permission dialog are discarded; one must
            // be pending, or the loop ends on a null.
            dialog = shadowOf(activity).getNextStartedActivityForResult();
        } while (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(dialog.intent.getAction()));
        String[] names = dialog.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        // Every requested permission gets the same result, either all granted or all denied.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granting in the shadow before the result is delivered makes a permission check inside
        // the callback already see the grant.
        if (grant) shadowOf(activity.getApplication()).grantPermissions(names);
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** Runs the main looper until the condition holds, as the UI thread would; fails after 10 s. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000L;
        while (System.currentTimeMillis() < end) {
            // Idling runs what was posted to the main thread, such as plug-in callbacks, before
            // each check; the 10 ms sleep gives worker threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is set again, and the loop falls through to the failure.
                Thread.currentThread().interrupt();
                break;
            }
        }
        fail("condition not met in 10 s");
    }

    /** The page's callback: each result the plug-in sends, NO_RESULT included. */
    public static final class Answer extends CallbackContext {
        /**
         * The list is thread-safe because plug-ins may send results from worker threads while the
         * test thread reads them.
         */
        public final List<PluginResult> results = new CopyOnWriteArrayList<>();

        Answer() {
            // The callback id "page" and the null web view are never used, because
            // sendPluginResult is overridden to record results instead.
            super("page", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        /** The answers other than NO_RESULT, as "OK:text" or "ERROR:text". */
        public List<String> answers() {
            List<String> out = new CopyOnWriteArrayList<>();
            for (PluginResult r : results) {
                if (r.getStatus() == PluginResult.Status.NO_RESULT.ordinal()) continue;
                // String messages are taken as they are; others, such as numbers, are taken as
                // getMessage renders them, so an OK carrying 1 reads "OK:1".
                String text = r.getMessageType() == PluginResult.MESSAGE_TYPE_STRING
                    ? r.getStrMessage() : r.getMessage();
                // Every status other than OK is reported as ERROR: an ERROR status with NO_HISTORY
                // gives "ERROR:NO_HISTORY".
                boolean ok = r.getStatus() == PluginResult.Status.OK.ordinal();
                out.add((ok ? "OK:" : "ERROR:") + text);
            }
            return out;
        }

        public String last() {
            List<String> all = answers();
            // This is null while only NO_RESULT has arrived.
            return all.isEmpty() ? null : all.get(all.size() - 1);
        }

        public String await() {
            // Waits for the first answer other than NO_RESULT; a plug-in that only keeps the
            // callback open makes this fail after 10 s.
            waitUntil(() -> last() != null);
            return last();
        }
    }
}
