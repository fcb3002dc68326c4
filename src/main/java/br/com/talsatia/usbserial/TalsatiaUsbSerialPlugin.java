/*
 * Bridges a Cordova web page to a USB serial device through the usb-serial library's drivers.
 * JavaScript calls arrive at execute; connect parks a kept-open callback in readCallback, then
 * tryConnectNow runs on a retry timer until it picks a device and either opens it or asks the
 * system for permission. A permission result arrives through usbPermissionReceiver or the static
 * onPermissionBroadcast and ends in openDevice. Attach and detach broadcasts update the static
 * lastAttachedDevice and can restart a waiting connect. Once a port is open, a
 * SerialInputOutputManager decodes incoming bytes as UTF-8 and handleIncoming splits them into
 * lines sent through readCallback, while writeSerial sends commands from the thread pool.
 */
package br.com.talsatia.usbserial;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.webkit.WebView;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.Ch34xSerialDriver;
import com.hoho.android.usbserial.driver.Cp21xxSerialDriver;
import com.hoho.android.usbserial.driver.FtdiSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.ProlificSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One live instance is reachable through the static field instance, so static entry points and the
 * receivers act on the plugin that currently owns the port.
 */
public class TalsatiaUsbSerialPlugin extends CordovaPlugin {

    /**
     * The same action string names the activity-targeted and the broadcast PendingIntent in
     * buildPermissionPendingIntent and is the filter of usbPermissionReceiver, so all three must
     * keep matching.
     */
    public static final String ACTION_USB_PERMISSION = "br.com.talsatia.USB_SERIAL_PERMISSION";

    /**
     * Delay between connect attempts. With the default wait of 6000 ms, connect makes 6000 / 450 =
     * 13 attempts (integer division).
     */
    private static final int CONNECT_RETRY_MS = 450;
    /**
     * Caps connect attempts, so any wait above 24 * 450 = 10800 ms still stops after 24 tries;
     * probe also uses it as its own attempt count.
     */
    private static final int CONNECT_RETRY_MAX = 24;

    /**
     * Set in initialize and cleared in onDestroy only when it still points at the destroyed
     * plugin; static entry points do nothing or queue their intent while it is null.
     */
    private static TalsatiaUsbSerialPlugin instance;
    /**
     * Holds at most one permission result that arrived with no instance; initialize replays it and
     * clears it, and a newer result overwrites an older one.
     */
    private static Intent pendingPermissionIntent;
    /**
     * Remembered across instances so collectAllUsbDevices can still offer the device when the
     * manager's list lacks it; the detach branch clears it for the same device id only.
     */
    private static UsbDevice lastAttachedDevice;
    /**
     * Either "intent" or "activityExtra" from the shown callers, or empty once cleared; probe
     * reports it as lastAttachedSource.
     */
    private static String lastAttachSource = "";

    /**
     * The port, its connection and the reader are set together in openDriverPort and released
     * together by closePortSilently.
     */
    private UsbSerialPort serialPort;
    private UsbDeviceConnection deviceConnection;
    private SerialInputOutputManager ioManager;
    /**
     * Callback of the connect call in progress, kept open so it can receive "connected", each line
     * read and one final error; null means no connect is waiting, which stops retries and
     * attach-triggered reconnects.
     */
    private CallbackContext readCallback;
    /**
     * Used only by the requestPermission action; when set, a permission grant answers it instead
     * of opening the device.
     */
    private CallbackContext pendingPermissionCallback;
    /**
     * Baud rate of the latest connect, reused when an attach or a permission grant opens the
     * device later without its own arguments.
     */
    private int pendingBaudRate = 115200;
    private int pendingWaitMs = 6000;
    /**
     * Holds decoded text that has no line end yet; it is guarded by this object's lock because the
     * reader thread appends while the UI thread may clear it.
     */
    private final StringBuilder lineBuffer = new StringBuilder();
    private boolean receiverRegistered = false;
    private boolean permissionReceiverRegistered = false;
    /**
     * True once tryConnectNow has started an open or a permission request for the current connect;
     * it blocks further retries and attach reconnects, and connect and detach reset it.
     */
    private boolean connectStarted = false;

    /**
     * Registered on the activity by registerPermissionReceiverSafe; all handling is delegated so
     * the static entry point and this receiver share one code path.
     */
    private final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handlePermissionBroadcast(intent);
        }
    };

    /**
     * Registered on the activity by registerUsbReceiverSafe; an attach goes through the static
     * onDeviceAttached, the same path used by activity intents.
     */
    private final BroadcastReceiver usbAttachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                TalsatiaUsbSerialPlugin.onDeviceAttached(intent);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                // The stored device is cleared only when the detached device has the same id, so
                // unplugging some other USB device keeps it.
                UsbDevice d = getDeviceFromIntent(intent);
                if (d != null && lastAttachedDevice != null
                    && d.getDeviceId() == lastAttachedDevice.getDeviceId()) {
                    lastAttachedDevice = null;
                    lastAttachSource = "";
                }
                // The activity's intent may still carry the unplugged device: it is dropped there
                // too, or the next resume would store it again.
                Intent shown = cordova.getActivity().getIntent();
                UsbDevice carried = getDeviceFromIntent(shown);
                if (d != null && carried != null && d.getDeviceId() == carried.getDeviceId()) {
                    shown.removeExtra(UsbManager.EXTRA_DEVICE);
                }
                // The port is closed but readCallback is kept, so a waiting connect stays open and
                // a later attach can reconnect it once connectStarted is false again.
                closePortSilently();
                connectStarted = false;
            }
        }
    };

    /**
     * Entry point for code outside this instance that receives the permission result; with no live
     * plugin the intent is queued for initialize instead of being lost.
     */
    public static void onPermissionBroadcast(Intent intent) {
        if (intent == null) return;
        if (instance != null) {
            instance.handlePermissionBroadcast(intent);
        } else {
            pendingPermissionIntent = intent;
        }
    }

    /**
     * Stores the device carried by an attach intent with source "intent", tells the page about it,
     * and may restart a waiting connect; intents without a device are ignored.
     */
    public static void onDeviceAttached(Intent intent) {
        if (intent == null) return;
        UsbDevice device = getDeviceFromIntent(intent);
        if (device == null) return;
        storeAttachedDevice(device, "intent");
        if (instance != null) {
            instance.notifyJsUsbAttached();
            // Reconnects only when a connect call is still waiting and no port is open or being
            // opened. Passing false keeps a missing UsbManager from failing that waiting call.
            if (instance.readCallback != null && instance.serialPort == null && !instance.connectStarted) {
                instance.tryConnectNow(instance.pendingBaudRate, false);
            }
        }
    }

    /**
     * A null device leaves the earlier record untouched; a null source is stored as an empty
     * string so probe output never holds null.
     */
    private static void storeAttachedDevice(UsbDevice device, String source) {
        if (device == null) {
            return;
        }
        lastAttachedDevice = device;
        lastAttachSource = source != null ? source : "";
    }

    /**
     * Runs a script that calls window.__colinhaUsbAttached only if the page defined it; it is
     * posted to the UI thread because evaluateJavascript must run there, and is skipped when the
     * view is not a WebView.
     */
    private void notifyJsUsbAttached() {
        if (cordova.getActivity() == null || webView == null || webView.getView() == null) {
            return;
        }
        cordova.getActivity().runOnUiThread(() -> {
            if (webView.getView() instanceof WebView) {
                ((WebView) webView.getView()).evaluateJavascript(
                    "(function(){if(window.__colinhaUsbAttached){window.__colinhaUsbAttached();}})();",
                    null
                );
            }
        });
    }

    /**
     * Runs on the UI thread when an activity exists, so it is ordered with connectWithRetry and
     * the receivers that touch the same fields. A grant with a device answers requestPermission if
     * that is waiting and otherwise opens the device; a denial or a missing device sends the error
     * to whichever call is waiting.
     */
    private void handlePermissionBroadcast(Intent intent) {
        Runnable work = () -> {
            UsbDevice device = getDeviceFromIntent(intent);
            boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            if (granted && device != null) {
                if (pendingPermissionCallback != null) {
                    CallbackContext cb = pendingPermissionCallback;
                    pendingPermissionCallback = null;
                    try {
                        JSONObject out = new JSONObject();
                        out.put("granted", true);
                        out.put("vidPid", vidPid(device));
                        cb.success(out.toString());
                    } catch (JSONException e) {
                        // If building the JSON fails, the caller still gets a success, as the
                        // plain text "ok".
                        cb.success("ok");
                    }
                } else {
                    openDevice(device);
                }
            } else {
                String msg = "Permissão USB negada. Toque em Permitir no aviso do Android.";
                if (pendingPermissionCallback != null) {
                    CallbackContext cb = pendingPermissionCallback;
                    pendingPermissionCallback = null;
                    cb.error(msg);
                } else {
                    // With no requestPermission waiting, this ends the connect call; if none is
                    // waiting either, it only closes the port.
                    failConnect(msg);
                }
            }
        };
        if (cordova.getActivity() != null) {
            cordova.getActivity().runOnUiThread(work);
        } else {
            work.run();
        }
    }

    /**
     * Order matters: instance is set before anything else so static entry points reach this
     * plugin, receivers are registered before the activity intent is read, and only then is a
     * queued permission result replayed.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        instance = this;
        registerUsbReceiverSafe();
        registerPermissionReceiverSafe();
        captureAttachedFromActivityIntent();
        if (pendingPermissionIntent != null) {
            Intent pending = pendingPermissionIntent;
            pendingPermissionIntent = null;
            handlePermissionBroadcast(pending);
        }
    }

    /**
     * The activity intent is read again on each resume because the activity may have been brought
     * back by an attach intent.
     */
    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        captureAttachedFromActivityIntent();
    }

    /**
     * An attach intent takes the full onDeviceAttached path, which notifies the page and may
     * reconnect; any other activity intent that carries a device, such as a returned permission
     * intent, is only stored as "activityExtra".
     */
    private void captureAttachedFromActivityIntent() {
        if (cordova.getActivity() == null) {
            return;
        }
        Intent intent = cordova.getActivity().getIntent();
        if (intent == null) {
            return;
        }
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            TalsatiaUsbSerialPlugin.onDeviceAttached(intent);
            return;
        }
        UsbDevice device = getDeviceFromIntent(intent);
        if (device != null) {
            storeAttachedDevice(device, "activityExtra");
        }
    }

    /**
     * Clears instance only if it still points here, then closes the port, drops readCallback
     * without answering it, and unregisters both receivers.
     */
    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        closePort();
        unregisterUsbReceiverSafe();
        unregisterPermissionReceiverSafe();
        super.onDestroy();
    }

    /**
     * Extra vendor and product pairs, each mapped to a driver class, for devices the library's
     * default prober does not recognise; probeAggressive and findSerialDrivers consult it after
     * the default prober.
     */
    private static UsbSerialProber createProber() {
        ProbeTable table = new ProbeTable();
        // Arduino oficial
        table.addProduct(0x2341, 0x0043, CdcAcmSerialDriver.class);
        table.addProduct(0x2341, 0x0001, CdcAcmSerialDriver.class);
        table.addProduct(0x2341, 0x8036, CdcAcmSerialDriver.class);
        table.addProduct(0x2341, 0x8037, CdcAcmSerialDriver.class);
        // Outras placas Arduino e conversores USB-serial
        table.addProduct(0x2A03, 0x0043, CdcAcmSerialDriver.class);
        table.addProduct(0x2A03, 0x0001, CdcAcmSerialDriver.class);
        table.addProduct(0x1A86, 0x7523, Ch34xSerialDriver.class);
        table.addProduct(0x1A86, 0x5523, Ch34xSerialDriver.class);
        table.addProduct(0x1A86, 0x55D4, Ch34xSerialDriver.class);
        table.addProduct(0x10C4, 0xEA60, Cp21xxSerialDriver.class);
        table.addProduct(0x0403, 0x6001, FtdiSerialDriver.class);
        table.addProduct(0x067B, 0x2303, ProlificSerialDriver.class);
        return new UsbSerialProber(table);
    }

    /**
     * Returns the first driver that yields ports: the default prober, then the custom table, then
     * each driver class constructed directly in a fixed order, counting one as a match when its
     * port list is non-empty. Exceptions from a constructor or getPorts are swallowed, and null
     * means nothing matched or the device was null.
     */
    private static UsbSerialDriver probeAggressive(UsbDevice device) {
        if (device == null) {
            return null;
        }
        UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(device);
        if (driver != null) {
            return driver;
        }
        driver = createProber().probeDevice(device);
        if (driver != null) {
            return driver;
        }
        try {
            driver = new CdcAcmSerialDriver(device);
            if (driver.getPorts() != null && !driver.getPorts().isEmpty()) {
                return driver;
            }
        } catch (Exception ignored) {
        }
        try {
            driver = new Ch34xSerialDriver(device);
            if (driver.getPorts() != null && !driver.getPorts().isEmpty()) {
                return driver;
            }
        } catch (Exception ignored) {
        }
        try {
            driver = new Cp21xxSerialDriver(device);
            if (driver.getPorts() != null && !driver.getPorts().isEmpty()) {
                return driver;
            }
        } catch (Exception ignored) {
        }
        try {
            driver = new FtdiSerialDriver(device);
            if (driver.getPorts() != null && !driver.getPorts().isEmpty()) {
                return driver;
            }
        } catch (Exception ignored) {
        }
        try {
            driver = new ProlificSerialDriver(device);
            if (driver.getPorts() != null && !driver.getPorts().isEmpty()) {
                return driver;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Probes every device in the manager's list; only when none matches does it fall back to the
     * default prober's, then the custom table's findAllDrivers. The result is never null and may
     * be empty.
     */
    private static List<UsbSerialDriver> findSerialDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> all = new ArrayList<>();
        HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
        if (devices == null || devices.isEmpty()) {
            return all;
        }
        for (UsbDevice device : devices.values()) {
            UsbSerialDriver driver = probeAggressive(device);
            if (driver != null) {
                all.add(driver);
            }
        }
        if (all.isEmpty()) {
            List<UsbSerialDriver> fallback = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
            if (fallback != null) {
                all.addAll(fallback);
            }
            if (all.isEmpty()) {
                fallback = createProber().findAllDrivers(usbManager);
                if (fallback != null) {
                    all.addAll(fallback);
                }
            }
        }
        return all;
    }

    /**
     * API 33 and above use the typed overload; older releases use the deprecated untyped one, cast
     * through the declared type.
     */
    private static UsbDevice getDeviceFromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
        }
        @SuppressWarnings("deprecation")
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        return device;
    }

    /**
     * Prefers the application context so the service does not hold the activity; returns null when
     * no context can be found, which callers report as USB being unavailable.
     */
    private UsbManager getUsbManager() {
        Context ctx = cordova.getContext();
        if (ctx != null && ctx.getApplicationContext() != null) {
            ctx = ctx.getApplicationContext();
        }
        if (ctx == null && cordova.getActivity() != null) {
            ctx = cordova.getActivity().getApplicationContext();
        }
        if (ctx == null) {
            return null;
        }
        return (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Merges the manager's device list with lastAttachedDevice, matched by device id so the same
     * device is never listed twice; the remembered device goes last, so on a score tie
     * pickLikelyArduinoDevice prefers a listed device.
     */
    private List<UsbDevice> collectAllUsbDevices(UsbManager usbManager) {
        List<UsbDevice> all = new ArrayList<>();
        if (usbManager != null) {
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            if (deviceList != null && !deviceList.isEmpty()) {
                all.addAll(deviceList.values());
            }
        }
        if (lastAttachedDevice != null) {
            boolean exists = false;
            for (UsbDevice d : all) {
                if (d.getDeviceId() == lastAttachedDevice.getDeviceId()) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                all.add(lastAttachedDevice);
            }
        }
        return all;
    }

    /**
     * Hubs score -1 so they are never picked while anything else is present. A vendor id from
     * createProber's table outranks a class match: such a device scores 100, 95 or 85, a
     * communications or CDC-data class device 70, anything else 20.
     */
    private static int scoreArduinoLikelihood(UsbDevice dev) {
        if (dev == null) {
            return -1;
        }
        int cls = dev.getDeviceClass();
        if (cls == UsbConstants.USB_CLASS_HUB) {
            return -1;
        }
        int vid = dev.getVendorId();
        if (vid == 0x2341 || vid == 0x2A03) {
            return 100;
        }
        if (vid == 0x1A86) {
            return 95;
        }
        if (vid == 0x10C4 || vid == 0x0403 || vid == 0x067B) {
            return 85;
        }
        if (cls == UsbConstants.USB_CLASS_CDC_DATA
            || cls == UsbConstants.USB_CLASS_COMM) {
            return 70;
        }
        return 20;
    }

    /**
     * Two four-digit uppercase hex fields; vendor 4660 and product 22136 give "1234:5678".
     */
    private static String vidPid(UsbDevice d) {
        return String.format(Locale.US, "%04X:%04X", d.getVendorId(), d.getProductId());
    }

    /**
     * Keeps the first device with the highest score because the comparison is strict. If every
     * device is a hub, each scores -1, which never beats the starting -1, so the first device is
     * returned.
     */
    private static UsbDevice pickLikelyArduinoDevice(List<UsbDevice> devices) {
        if (devices == null || devices.isEmpty()) {
            return null;
        }
        UsbDevice best = null;
        int bestScore = -1;
        for (UsbDevice dev : devices) {
            int score = scoreArduinoLikelihood(dev);
            if (score > bestScore) {
                bestScore = score;
                best = dev;
            }
        }
        return best != null ? best : devices.get(0);
    }

    private static UsbDevice pickLikelyArduinoDevice(HashMap<String, UsbDevice> devices) {
        if (devices == null || devices.isEmpty()) {
            return null;
        }
        return pickLikelyArduinoDevice(new ArrayList<>(devices.values()));
    }

    /**
     * The permission receiver is registered first so a fast answer is not missed. The request code
     * deviceId + 1 gives each device its own PendingIntent, and on API 31 and above the intent
     * must be mutable so the system can add the device and grant extras.
     */
    private void requestUsbPermission(UsbManager usbManager, UsbDevice device) {
        registerPermissionReceiverSafe();
        Context ctx = cordova.getActivity() != null ? cordova.getActivity() : cordova.getContext();
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        int reqCode = device.getDeviceId() + 1;
        PendingIntent permissionIntent = buildPermissionPendingIntent(ctx, reqCode, flags);
        usbManager.requestPermission(device, permissionIntent);
    }

    /**
     * Prefers an intent that brings the running activity back to the top with the result; if there
     * is no activity or that fails, it sends an explicit broadcast to
     * TalsatiaUsbPermissionReceiver inside this package.
     */
    private PendingIntent buildPermissionPendingIntent(Context ctx, int reqCode, int flags) {
        if (cordova.getActivity() != null) {
            try {
                Intent activityIntent = new Intent(cordova.getActivity(), cordova.getActivity().getClass());
                activityIntent.setAction(ACTION_USB_PERMISSION);
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                return PendingIntent.getActivity(cordova.getActivity(), reqCode, activityIntent, flags);
            } catch (Exception ignored) {
            }
        }
        Intent permIntent = new Intent(ACTION_USB_PERMISSION);
        permIntent.setPackage(ctx.getPackageName());
        permIntent.setComponent(new ComponentName(ctx, TalsatiaUsbPermissionReceiver.class));
        return PendingIntent.getBroadcast(ctx, reqCode, permIntent, flags);
    }

    /**
     * connect takes an optional baud rate and wait in milliseconds, defaulting to 115200 and 6000.
     * write takes one string. Unknown actions get "INVALID_ACTION" and false.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        if ("ping".equals(action)) {
            callbackContext.success("ok");
            return true;
        }
        if ("probe".equals(action)) {
            probe(callbackContext);
            return true;
        }
        if ("requestPermission".equals(action)) {
            requestPermissionAction(callbackContext);
            return true;
        }
        if ("connect".equals(action)) {
            int baudRate = args.length() > 0 ? args.optInt(0, 115200) : 115200;
            int listDevicesMs = args.length() > 1 ? args.optInt(1, 6000) : 6000;
            connect(baudRate, listDevicesMs, callbackContext);
            return true;
        }
        if ("disconnect".equals(action)) {
            closePort();
            callbackContext.success();
            return true;
        }
        if ("write".equals(action)) {
            String payload = args.length() > 0 ? args.optString(0, "") : "";
            writeSerial(payload, callbackContext);
            return true;
        }
        callbackContext.error("INVALID_ACTION");
        return false;
    }

    /**
     * Answers at once when the picked device already has permission, with granted and vidPid as
     * JSON text. Otherwise it stores the callback for handlePermissionBroadcast to answer later.
     * The work hops through the UI thread into the thread pool so it runs off the UI thread.
     */
    private void requestPermissionAction(final CallbackContext callbackContext) {
        Runnable work = () -> {
            try {
            UsbManager usbManager = getUsbManager();
            if (usbManager == null) {
                callbackContext.error("USB indisponível neste aparelho.");
                return;
            }
            List<UsbDevice> all = collectAllUsbDevices(usbManager);
            if (all.isEmpty()) {
                callbackContext.error("Nenhum USB ligado. Ligue o Arduino com adaptador OTG.");
                return;
            }
            UsbDevice device = pickLikelyArduinoDevice(all);
            if (device == null) {
                callbackContext.error("Nenhum dispositivo USB encontrado.");
                return;
            }
            if (usbManager.hasPermission(device)) {
                JSONObject ok = new JSONObject();
                ok.put("granted", true);
                ok.put("vidPid", vidPid(device));
                callbackContext.success(ok.toString());
                return;
            }
            pendingPermissionCallback = callbackContext;
            requestUsbPermission(usbManager, device);
            } catch (JSONException e) {
                callbackContext.error("Falha ao pedir permissão USB.");
            }
        };
        if (cordova.getActivity() != null) {
            cordova.getActivity().runOnUiThread(() -> cordova.getThreadPool().execute(work));
        } else {
            cordova.getThreadPool().execute(work);
        }
    }

    /**
     * Polls up to CONNECT_RETRY_MAX times, 280 ms apart, and stops at the first result with a
     * device. If none appears it still returns the last result, after 24 sleeps or about 6720 ms.
     */
    private void probe(final CallbackContext callbackContext) {
        Runnable work = () -> {
            JSONObject result = null;
            try {
                for (int attempt = 0; attempt < CONNECT_RETRY_MAX; attempt++) {
                    result = buildProbeResult();
                    if (result.optInt("deviceCount", 0) > 0) {
                        break;
                    }
                    // Gives a device that is still enumerating time to show up in the manager's
                    // list.
                    Thread.sleep(280);
                }
                if (result != null) {
                    callbackContext.success(result.toString());
                } else {
                    callbackContext.error("Falha ao listar USB.");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                callbackContext.error("Verificação USB interrompida.");
            } catch (JSONException e) {
                callbackContext.error("Falha ao listar USB.");
            }
        };
        if (cordova.getActivity() != null) {
            cordova.getActivity().runOnUiThread(() -> cordova.getThreadPool().execute(work));
        } else {
            cordova.getThreadPool().execute(work);
        }
    }

    /**
     * Builds the diagnostic JSON: host support, receiver state, device count, each device's ids,
     * names, score, permission and whether a serial driver matches, plus a message for the user.
     * deviceCount includes lastAttachedDevice, so it can be non-zero when the manager's list is
     * empty.
     */
    private JSONObject buildProbeResult() throws JSONException {
        UsbManager usbManager = getUsbManager();
        Context appCtx = cordova.getContext().getApplicationContext();
        PackageManager pm = appCtx.getPackageManager();
        boolean usbHost = pm != null && pm.hasSystemFeature(PackageManager.FEATURE_USB_HOST);

        JSONObject out = new JSONObject();
        out.put("pluginReady", true);
        out.put("receiversRegistered", receiverRegistered);
        out.put("usbHost", usbHost);
        // Set to 0 first so the early returns below still give probe and buildConnectError a count
        // to read.
        out.put("deviceCount", 0);
        JSONArray devices = new JSONArray();
        out.put("devices", devices);

        if (usbManager == null) {
            out.put("message", "Serviço USB indisponível neste aparelho.");
            return out;
        }

        List<UsbDevice> allUsb = collectAllUsbDevices(usbManager);
        int deviceCount = allUsb.size();
        out.put("deviceCount", deviceCount);
        if (lastAttachedDevice != null) {
            out.put("lastAttachedVidPid", vidPid(lastAttachedDevice));
            out.put("lastAttachedSource", lastAttachSource);
        }

        if (deviceCount == 0) {
            out.put("message", usbHost
                ? "Celular com OTG, mas nenhum USB ligado. Use adaptador OTG no celular, cabo de DADOS na porta USB do Arduino (não só carregador) e ligue o cabo com o app aberto."
                : "Este aparelho pode não suportar OTG USB host.");
            return out;
        }

        int serialCount = 0;
        for (UsbDevice dev : allUsb) {
            JSONObject d = new JSONObject();
            d.put("vid", dev.getVendorId());
            d.put("pid", dev.getProductId());
            d.put("vidPid", vidPid(dev));
            d.put("name", dev.getDeviceName() != null ? dev.getDeviceName() : "");
            d.put("product", dev.getProductName() != null ? dev.getProductName() : "");
            d.put("manufacturer", dev.getManufacturerName() != null ? dev.getManufacturerName() : "");
            d.put("arduinoScore", scoreArduinoLikelihood(dev));
            d.put("permission", usbManager.hasPermission(dev));
            // Runs the full probe on every device, so this result costs one probe chain per
            // device.
            boolean serial = probeAggressive(dev) != null;
            d.put("serial", serial);
            if (serial) {
                serialCount++;
            }
            devices.put(d);
        }
        out.put("serialCount", serialCount);
        if (serialCount == 0) {
            out.put("message", "USB visto pelo Android (" + deviceCount
                + "). Toque Ligar adaptador OTG e aceite Permitir — o app abrirá a porta serial.");
        } else {
            out.put("message", "Arduino encontrado — toque Ligar adaptador OTG.");
        }
        return out;
    }

    /**
     * Picks the failure text from a fresh probe: none seen, seen but not serial, or a general open
     * failure when a serial device exists or the probe JSON fails.
     */
    private String buildConnectError(UsbManager usbManager) {
        try {
            JSONObject probe = buildProbeResult();
            int deviceCount = probe.optInt("deviceCount", 0);
            int serialCount = probe.optInt("serialCount", 0);
            if (deviceCount == 0) {
                return probe.optString("message",
                    "Celular não viu nenhum USB. Verifique adaptador OTG (não é cabo só de carga), cabo de DADOS na porta USB do Arduino e OTG ativado nas definições do telemóvel.");
            }
            if (serialCount == 0) {
                return "USB ligado (" + deviceCount
                    + " dispositivo(s)), mas o Arduino não aparece como serial. Use a porta USB da placa (quadrada ou micro), cabo de dados, e UNO/Nano com chip USB original ou CH340.";
            }
        } catch (JSONException ignored) {
        }
        return "Não foi possível abrir a porta serial do Arduino.";
    }

    /**
     * Order matters: any earlier port is closed, then the new callback is kept open with NO_RESULT
     * before any async step can answer it. If the attach receiver cannot be registered the call
     * fails at once. Otherwise the attempt count is the wait divided by CONNECT_RETRY_MS, at least
     * 1 and at most CONNECT_RETRY_MAX.
     */
    private void connect(int baudRate, int listDevicesMs, final CallbackContext callbackContext) {
        closePortSilently();
        pendingBaudRate = baudRate > 0 ? baudRate : 115200;
        pendingWaitMs = listDevicesMs > 0 ? listDevicesMs : 6000;
        readCallback = callbackContext;
        connectStarted = false;

        PluginResult pending = new PluginResult(PluginResult.Status.NO_RESULT, true);
        pending.setKeepCallback(true);
        readCallback.sendPluginResult(pending);

        if (!registerUsbReceiverSafe()) {
            failConnect("Falha ao registrar USB no Android.");
            return;
        }
        registerPermissionReceiverSafe();

        int maxAttempts = Math.max(1, pendingWaitMs / CONNECT_RETRY_MS);
        if (maxAttempts > CONNECT_RETRY_MAX) {
            maxAttempts = CONNECT_RETRY_MAX;
        }
        connectWithRetry(maxAttempts, 0);
    }

    /**
     * The first attempt runs on the calling thread; each later one sleeps in the pool and then
     * runs on the UI thread. After the last failed attempt the callback receives an error built
     * from a fresh probe.
     */
    private void connectWithRetry(final int maxAttempts, final int attempt) {
        // A null callback means disconnect or failConnect ended this connect, and connectStarted
        // that an attach has already started the open or asked for permission, so the pending
        // retry stops here.
        if (readCallback == null || connectStarted) {
            return;
        }
        if (tryConnectNow(pendingBaudRate, attempt == 0)) {
            return;
        }
        if (attempt + 1 >= maxAttempts) {
            UsbManager usbManager = getUsbManager();
            failConnect(usbManager != null ? buildConnectError(usbManager) : "USB indisponível.");
            return;
        }
        cordova.getThreadPool().execute(() -> {
            try {
                Thread.sleep(CONNECT_RETRY_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            cordova.getActivity().runOnUiThread(() -> connectWithRetry(maxAttempts, attempt + 1));
        });
    }

    /**
     * Returns true once it has started an open or a permission request, so a later open failure
     * arrives through failConnect, not through this result. False means nothing could be acted on
     * yet and connectWithRetry may try again. A missing USB manager fails the connect only on the
     * first attempt.
     */
    private boolean tryConnectNow(int baudRate, boolean firstAttempt) {
        UsbManager usbManager = getUsbManager();
        if (usbManager == null) {
            if (firstAttempt) {
                failConnect("USB não disponível neste aparelho.");
            }
            return false;
        }

        List<UsbDevice> allUsb = collectAllUsbDevices(usbManager);
        if (allUsb.isEmpty()) {
            return false;
        }

        UsbDevice target = pickLikelyArduinoDevice(allUsb);
        if (target == null) {
            return false;
        }

        // When the picked device matches no driver, the first serial driver from a full scan is
        // used and its device replaces the target, so the permission check below applies to the
        // device that will be opened.
        UsbSerialDriver driver = probeAggressive(target);
        if (driver == null) {
            List<UsbSerialDriver> drivers = findSerialDrivers(usbManager);
            if (!drivers.isEmpty()) {
                driver = drivers.get(0);
                target = driver.getDevice();
            }
        }

        if (usbManager.hasPermission(target)) {
            if (driver != null) {
                openDeviceWithDriver(driver, baudRate);
            } else {
                openDeviceBruteForce(target, baudRate);
            }
            connectStarted = true;
            return true;
        }

        // Permission is asked on the final target; the grant comes back through
        // handlePermissionBroadcast, which calls openDevice.
        requestUsbPermission(usbManager, target);
        connectStarted = true;
        return true;
    }

    /**
     * Called after a permission grant; it uses the driver the probe finds, or tries every driver
     * class when the probe finds none.
     */
    private void openDevice(UsbDevice device) {
        UsbSerialDriver driver = probeAggressive(device);
        if (driver != null) {
            openDeviceWithDriver(driver, pendingBaudRate);
            return;
        }
        openDeviceBruteForce(device, pendingBaudRate);
    }

    /**
     * Runs in the pool and tries each candidate driver in turn; the first port that opens ends the
     * search. When all fail, the last IOException's message, or a fixed hint, ends the connect
     * call.
     */
    private void openDeviceBruteForce(final UsbDevice device, final int baudRate) {
        cordova.getThreadPool().execute(() -> {
            UsbSerialDriver[] candidates = new UsbSerialDriver[] {
                probeAggressive(device),
                safeDriver(new CdcAcmSerialDriver(device)),
                safeDriver(new Ch34xSerialDriver(device)),
                safeDriver(new Cp21xxSerialDriver(device)),
                safeDriver(new FtdiSerialDriver(device)),
                safeDriver(new ProlificSerialDriver(device))
            };
            IOException lastError = null;
            for (UsbSerialDriver driver : candidates) {
                if (driver == null) {
                    continue;
                }
                try {
                    if (openDriverPort(driver, baudRate)) {
                        return;
                    }
                } catch (IOException e) {
                    lastError = e;
                }
            }
            failConnect(lastError != null && lastError.getMessage() != null
                ? lastError.getMessage()
                : "Arduino visível no USB, mas não abriu a porta serial. Troque o cabo ou teste no PC se aparece COM/porta.");
        });
    }

    /**
     * Keeps a driver only if it reports a non-empty port list; an exception from getPorts also
     * yields null so one bad driver does not stop the others.
     */
    private static UsbSerialDriver safeDriver(UsbSerialDriver driver) {
        try {
            if (driver == null || driver.getPorts() == null || driver.getPorts().isEmpty()) {
                return null;
            }
            return driver;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Closes any earlier port, then opens the device; a null connection means no permission and
     * becomes an IOException. Each port of the driver is tried in turn with 8 data bits, 1 stop
     * bit and no parity. The first that opens gets DTR and RTS (best effort), starts the reader
     * and sends "connected" while keeping the callback open.
     */
    private boolean openDriverPort(UsbSerialDriver driver, int baudRate) throws IOException {
        closePortSilently();
        UsbManager usbManager = getUsbManager();
        deviceConnection = usbManager.openDevice(driver.getDevice());
        if (deviceConnection == null) {
            throw new IOException("Sem permissão USB — aceite Permitir no Android.");
        }

        List<UsbSerialPort> ports = driver.getPorts();
        IOException lastOpen = null;
        for (int i = 0; i < ports.size(); i++) {
            try {
                serialPort = ports.get(i);
                serialPort.open(deviceConnection);
                serialPort.setParameters(
                    baudRate,
                    UsbSerialPort.DATABITS_8,
                    UsbSerialPort.STOPBITS_1,
                    UsbSerialPort.PARITY_NONE
                );
                try {
                    serialPort.setDTR(true);
                    serialPort.setRTS(true);
                } catch (Exception ignored) {
                }
                startIoManager();
                PluginResult connected = new PluginResult(PluginResult.Status.OK, "connected");
                connected.setKeepCallback(true);
                if (readCallback != null) {
                    readCallback.sendPluginResult(connected);
                }
                return true;
            } catch (IOException e) {
                // A port that fails is closed and cleared before the next is tried, so a failed
                // open never stays in serialPort.
                lastOpen = e;
                try {
                    if (serialPort != null) {
                        serialPort.close();
                    }
                } catch (IOException ignored) {
                }
                serialPort = null;
            }
        }
        // With no ports at all, lastOpen stays null and the fixed message is thrown instead.
        if (lastOpen != null) {
            throw lastOpen;
        }
        throw new IOException("Nenhuma porta serial no dispositivo.");
    }

    /**
     * Opens off the UI thread; any IOException ends the connect call with its message or a fixed
     * text.
     */
    private void openDeviceWithDriver(final UsbSerialDriver driver, final int baudRate) {
        cordova.getThreadPool().execute(() -> {
            try {
                openDriverPort(driver, baudRate);
            } catch (IOException e) {
                failConnect(e.getMessage() != null ? e.getMessage() : "Falha ao abrir porta serial.");
            }
        });
    }

    /**
     * The listener keeps a decoder and its leftover bytes across calls, and a new listener is
     * built for each opened port, so leftovers never cross into the next connection.
     */
    private void startIoManager() {
        ioManager = new SerialInputOutputManager(serialPort, new SerialInputOutputManager.Listener() {
            // Malformed bytes become replacement characters instead of throwing on the reader
            // thread.
            private final CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE);
            private byte[] undecoded = new byte[0];

            @Override
            public void onNewData(byte[] data) {
                // Decoded on the reader thread. The bytes of a character that the chunk ends
                // inside are kept until the next chunk completes it.
                byte[] all = Arrays.copyOf(undecoded, undecoded.length + data.length);
                System.arraycopy(data, 0, all, undecoded.length, data.length);
                ByteBuffer in = ByteBuffer.wrap(all);
                // One char per input byte is always enough, since UTF-8 never gives more chars
                // than bytes.
                CharBuffer out = CharBuffer.allocate(all.length);
                // Passing false marks more input as possible, so an incomplete trailing sequence
                // is left unread: a chunk ending with the first byte of a two-byte character keeps
                // that byte until the next chunk completes it.
                decoder.decode(in, out, false);
                undecoded = Arrays.copyOfRange(all, in.position(), all.length);
                handleIncoming(new String(out.array(), 0, out.position()));
            }

            @Override
            public void onRunError(Exception e) {
                if (readCallback != null) {
                    emitStatusError(e.getMessage() != null ? e.getMessage() : "Leitura USB interrompida.");
                }
            }
        });
        ioManager.start();
    }

    /**
     * Splits on "\n", "\r" or "\r\n", trims each line and sends non-empty ones. "A\r\nB\n" sends
     * "A" and "B". If a chunk ends with "\r" and the next begins with "\n", the "\n" yields an
     * empty line that is dropped.
     */
    private synchronized void handleIncoming(String chunk) {
        if (chunk == null || chunk.isEmpty()) {
            return;
        }
        lineBuffer.append(chunk);
        int idx;
        while ((idx = indexOfNewline(lineBuffer)) >= 0) {
            // trim also strips a stray "\r" or spaces, so a line with only whitespace counts as
            // empty.
            String line = lineBuffer.substring(0, idx).trim();
            int skip = idx + 1;
            // A "\r" directly followed by "\n" is removed as one line end so it does not yield an
            // extra empty line.
            if (skip < lineBuffer.length() && lineBuffer.charAt(idx) == '\r' && lineBuffer.charAt(skip) == '\n') {
                skip++;
            }
            lineBuffer.delete(0, skip);
            if (!line.isEmpty()) {
                emitKeepCallback(line);
            }
        }
        // Sends an unterminated temperature reading (e.g. "T1:..;") without waiting for a newline
        String remainder = lineBuffer.toString().trim();
        // Matches only when the text holds a semicolon and T or TEMP plus a digit followed by ":"
        // or "=", case-insensitively; "t1=23.5;" matches, while "T:5;" does not because no digit
        // follows the T.
        if (!remainder.isEmpty() && remainder.contains(";")
            && remainder.matches("(?i).*(?:T\\d|TEMP\\d)\\s*[:=].*")) {
            lineBuffer.setLength(0);
            emitKeepCallback(remainder);
        }
    }

    /**
     * Returns the first "\n" or "\r", whichever comes first, or -1 when the text has no line end.
     */
    private static int indexOfNewline(StringBuilder sb) {
        for (int i = 0; i < sb.length(); i++) {
            char c = sb.charAt(i);
            if (c == '\n' || c == '\r') {
                return i;
            }
        }
        return -1;
    }

    /**
     * Always sends one trailing newline: "LED1" goes out as the five UTF-8 bytes of "LED1\n", and
     * a payload already ending in "\n" is sent unchanged. Each write waits at most 2000 ms.
     */
    private void writeSerial(final String payload, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(() -> {
            // Read once: a detach or disconnect on the UI thread may clear the field meanwhile.
            UsbSerialPort port = serialPort;
            if (port == null) {
                callbackContext.error("USB não conectado.");
                return;
            }
            try {
                String toSend = payload != null ? payload : "";
                if (!toSend.endsWith("\n")) {
                    toSend += "\n";
                }
                port.write(toSend.getBytes(StandardCharsets.UTF_8), 2000);
                callbackContext.success();
            } catch (IOException e) {
                String msg = e.getMessage();
                callbackContext.error(msg != null && !msg.isEmpty() ? msg : "Falha ao enviar comando USB.");
            }
        });
    }

    /**
     * The error result closes the JavaScript callback, and clearing readCallback then stops
     * retries, attach reconnects and line delivery.
     */
    private void failConnect(String message) {
        if (readCallback != null) {
            readCallback.error(message);
            readCallback = null;
        }
        closePortSilently();
    }

    /**
     * Reached from the reader thread's onRunError; it ends the connect call and closes the port in
     * the same way as failConnect.
     */
    private void emitStatusError(String message) {
        if (readCallback != null) {
            readCallback.error(message);
            readCallback = null;
        }
        closePortSilently();
    }

    /**
     * Idempotent through receiverRegistered. On API 33 and above the receiver is exported because
     * the attach and detach broadcasts come from the system; any exception, such as a missing
     * activity, returns false.
     */
    private boolean registerUsbReceiverSafe() {
        if (receiverRegistered) {
            return true;
        }
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                cordova.getActivity().registerReceiver(usbAttachReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                cordova.getActivity().registerReceiver(usbAttachReceiver, filter);
            }
            receiverRegistered = true;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The flag is reset even if unregistering throws, so a later register is attempted again.
     */
    private void unregisterUsbReceiverSafe() {
        if (!receiverRegistered) {
            return;
        }
        try {
            cordova.getActivity().unregisterReceiver(usbAttachReceiver);
        } catch (Exception ignored) {
        }
        receiverRegistered = false;
    }

    /**
     * Returns false without an activity. On API 33 and above the receiver is not exported, since
     * only this package's own PendingIntent sends the action to it.
     */
    private boolean registerPermissionReceiverSafe() {
        if (permissionReceiverRegistered || cordova.getActivity() == null) {
            return permissionReceiverRegistered;
        }
        try {
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                cordova.getActivity().registerReceiver(usbPermissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                cordova.getActivity().registerReceiver(usbPermissionReceiver, filter);
            }
            permissionReceiverRegistered = true;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The flag is reset even if unregistering throws, so a later register is attempted again.
     */
    private void unregisterPermissionReceiverSafe() {
        if (!permissionReceiverRegistered) {
            return;
        }
        try {
            cordova.getActivity().unregisterReceiver(usbPermissionReceiver);
        } catch (Exception ignored) {
        }
        permissionReceiverRegistered = false;
    }

    /**
     * Each line is a separate OK result with keepCallback set, so the JavaScript callback keeps
     * receiving lines until an error or disconnect.
     */
    private void emitKeepCallback(String line) {
        if (readCallback == null || line == null || line.trim().isEmpty()) {
            return;
        }
        PluginResult pr = new PluginResult(PluginResult.Status.OK, line);
        pr.setKeepCallback(true);
        readCallback.sendPluginResult(pr);
    }

    /**
     * Used by disconnect and onDestroy: besides closing the port it drops readCallback without
     * sending it anything, so no further lines or errors reach that call.
     */
    private void closePort() {
        closePortSilently();
        readCallback = null;
    }

    /**
     * Order matters: the reader is stopped before its port is closed, and the port before its
     * connection. readCallback is kept, which lets detach and a new connect reuse this without
     * ending a waiting call.
     */
    private void closePortSilently() {
        if (ioManager != null) {
            ioManager.stop();
            ioManager = null;
        }
        if (serialPort != null) {
            try {
                serialPort.close();
            } catch (IOException ignored) {
            }
            serialPort = null;
        }
        if (deviceConnection != null) {
            deviceConnection.close();
            deviceConnection = null;
        }
        // Under the same lock as handleIncoming, which appends on the reader thread.
        synchronized (this) {
            lineBuffer.setLength(0);
        }
    }
}
