/*
 * main hands the class to JUnitCore so that start runs inside the Robolectric runner; start builds
 * the activity, finds Cordova's WebView by id and asks its plug-in manager for every configured
 * plug-in.
 */
package br.com.talsatia;

import android.content.Intent;
import android.webkit.WebView;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start with Robolectric playing Android: launches MainActivity as the launcher does,
 * then prints the page that it loaded and the plug-ins that Cordova created from config.xml.
 * Run with: mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        // Run through JUnitCore rather than called directly, so that RunWith gives start the
        // Robolectric environment it needs.
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // The exit code is 0 only when start ran without a failure, so a build step can tell the
        // outcome.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start, resume and becoming visible, so the
        // page has been requested when the URL is read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Cordova gives its WebView the id 100.
        SystemWebView webView = activity.findViewById(100);
        System.out.println("page: " + shadowOf((WebView) webView).getLastLoadedUrl());
        PluginManager plugins = webView.getCordovaWebView().getPluginManager();
        for (PluginEntry entry : plugins.getPluginEntries()) {
            // getPlugin returns the plug-in made on start, or makes it as a page's first call does.
            CordovaPlugin plugin = plugins.getPlugin(entry.service);
            System.out.println("plug-in: " + entry.service + " -> " + plugin.getClass().getName()
                + (entry.onload ? " (loaded on start)" : ""));
        }
    }
}
