/*
 * Checks the answers of the TalsatiaUsbSerial Cordova plug-in inside a Robolectric MainActivity
 * for ping, probe, requestPermission, connect, write and disconnect. Tests plug fake boards in
 * through Boards, call an action through Page.exec and read the callback's answers as strings
 * prefixed OK: or ERROR:. RecordingConnection stands in for Robolectric's USB connection shadow
 * and logs every control transfer, so the line-coding and control-line requests of the serial port
 * can be compared byte by byte. setUp clears that log and launches a fresh activity before each
 * test, so log indexes start at 0 in every test.
 */
package br.com.talsatia.usbserial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import br.com.talsatia.Boards;
import br.com.talsatia.MainActivity;
import br.com.talsatia.Page;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * The shadows entry puts RecordingConnection in place of the stock shadow for every
 * UsbDeviceConnection these tests create.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbSerialPluginTest.RecordingConnection.class)
public class UsbSerialPluginTest {

    /** Robolectric's connection, keeping the control transfers that the board receives. */
    @Implements(UsbDeviceConnection.class)
    public static class RecordingConnection extends ShadowUsbDeviceConnection {
        /**
         * Entries read type/request/value/index/data, for example 33/34/3/0/null; being static,
         * the list outlives a test and must be cleared in setUp.
         */
        static final List<String> controls = new ArrayList<>();
        /**
         * The connection of the latest control transfer, which later lets a test reach that
         * connection's shadow; volatile so a write from any thread is visible to the test thread
         * that reads it.
         */
        static volatile UsbDeviceConnection last;
        @RealObject UsbDeviceConnection real;

        @Implementation
        @Override
        protected int controlTransfer(int type, int request, int value, int index, byte[] data, int length, int timeout) {
            last = real;
            controls.add(type + "/" + request + "/" + value + "/" + index + "/" + Arrays.toString(data));
            // Answering length reports every byte as sent, so the port's control() check (result <
            // 0) never fails here.
            return length;
        }
    }

    private ActivityController<MainActivity> activity;
    private CordovaPlugin usb;

    @Before
    public void setUp() {
        // Cleared first because the log is static, and the index checks in the connect tests
        // assume it holds only this test's transfers.
        RecordingConnection.controls.clear();
        activity = Page.launch();
        // Looks the plug-in up by its service name in the launched activity.
        usb = Page.plugin(activity.get(), "TalsatiaUsbSerial");
    }

    @Test
    public void pingAnswersOk() throws Exception {
        assertEquals("OK:ok", Page.exec(usb, "ping").last());
    }

    @Test
    public void probeListsEachDeviceWithScorePermissionAndDriver() throws Exception {
        Boards.plugIn(Boards.hub(), false);
        Boards.plugIn(Boards.ch340(), false);
        Boards.plugIn(Boards.arduino(), true);

        // substring(3) drops the OK: prefix, leaving the JSON report.
        JSONObject probe = new JSONObject(Page.exec(usb, "probe").await().substring(3));
        assertEquals(3, probe.getInt("deviceCount"));
        assertEquals(2, probe.getInt("serialCount"));
        assertEquals("Arduino encontrado — toque Ligar adaptador OTG.", probe.getString("message"));
        List<String> devices = new ArrayList<>();
        JSONArray list = probe.getJSONArray("devices");
        for (int i = 0; i < list.length(); i++) {
            JSONObject d = list.getJSONObject(i);
            // Each device is flattened to "vidPid score permission serial" so the whole set can be
            // compared as plain strings.
            devices.add(d.getString("vidPid") + " " + d.getInt("arduinoScore") + " " + d.getBoolean("permission")
                + " " + d.getBoolean("serial"));
        }
        // Natural order makes the check independent of the order in which devices are listed.
        devices.sort(null);
        // The hub counts as a device but gets score -1 and no driver, so deviceCount is 3 while
        // serialCount is 2.
        assertEquals(Arrays.asList("05E3:0608 -1 false false", "1A86:7523 95 false true", "2341:0043 100 true true"), devices);
    }

    @Test
    public void withNoDeviceProbeAndConnectAnswerTheNoDeviceMessage() throws Exception {
        String probe = Page.exec(usb, "probe").await();
        String message = new JSONObject(probe.substring(3)).getString("message");
        assertTrue(probe.contains("\"deviceCount\":0"));

        // connect with no board is expected to fail with the same text that probe gave as its
        // message.
        Page.Answer connect = Page.exec(usb, "connect", 9600, 900);
        assertEquals("ERROR:" + message, connect.await());
        // Without an open port, write answers an error.
        assertEquals("ERROR:USB não conectado.", Page.exec(usb, "write", "LED1").await());
    }

    @Test
    public void requestPermissionAsksForTheLikeliestBoardAndTakesTheAnswer() throws Exception {
        Boards.plugIn(Boards.hub(), false);
        // The hub is plugged first, yet the CH340 is the board the request must name.
        UsbDevice ch340 = Boards.plugIn(Boards.ch340(), false);

        // Through the manifest receiver, then as the activity's intent with a denial.
        Page.Answer asked = Page.exec(usb, "requestPermission");
        // Waits until the plug-in has asked Android about the CH340 before any answer is sent.
        Boards.awaitPermissionRequest(activity.get(), ch340);
        // The permission is also held in the USB manager, so the second requestPermission below
        // finds it already granted.
        Boards.usbManager().grantPermission(ch340);
        // Setting the component sends the broadcast straight to TalsatiaUsbPermissionReceiver.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TalsatiaUsbSerialPlugin.ACTION_USB_PERMISSION)
            .setComponent(new ComponentName(activity.get(), TalsatiaUsbPermissionReceiver.class))
            .putExtra(UsbManager.EXTRA_DEVICE, ch340).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        assertEquals("OK:{\"granted\":true,\"vidPid\":\"1A86:7523\"}", asked.await());
        assertEquals("OK:{\"granted\":true,\"vidPid\":\"1A86:7523\"}", Page.exec(usb, "requestPermission").await());

        // Plugged without permission, so this request has to wait for an answer.
        UsbDevice arduino = Boards.plugIn(Boards.arduino(), false);
        Page.Answer denied = Page.exec(usb, "requestPermission");
        Boards.awaitPermissionRequest(activity.get(), arduino);
        // Delivered as a new intent to the running activity; EXTRA_PERMISSION_GRANTED false must
        // turn into the denial error.
        activity.newIntent(new Intent(TalsatiaUsbSerialPlugin.ACTION_USB_PERMISSION)
            .putExtra(UsbManager.EXTRA_DEVICE, arduino).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        assertEquals("ERROR:Permissão USB negada. Toque em Permitir no aviso do Android.", denied.await());
    }

    @Test
    public void connectReadsLinesWritesAndDisconnects() throws Exception {
        Boards.plugIn(Boards.arduino(), true);
        // The connect callback stays live: after OK:connected it keeps receiving each line the
        // board sends.
        Page.Answer session = Page.exec(usb, "connect", 9600);
        assertEquals("OK:connected", session.await());
        // SET_LINE_CODING: 9600 (0x2580) 8N1 to the communication interface, then DTR and RTS.
        assertEquals("33/32/0/0/[-128, 37, 0, 0, 0, 0, 8]", RecordingConnection.controls.get(0));
        // Transfers are logged in order: the line coding at index 0 (-128 and 37 are 0x80 and
        // 0x25, the low bytes of 9600 as signed bytes), then control-line states; index 2 has
        // value 3, DTR (1) | RTS (2), the state once both are on.
        assertEquals("33/34/3/0/null", RecordingConnection.controls.get(2));

        // last is the connection the port used, so its shadow is the board's end of the wire.
        ShadowUsbDeviceConnection board = shadowOf(RecordingConnection.last);
        // Chunks split lines at odd places: "A\r" ends this chunk and its "\n" starts the next,
        // yet a single answer A is expected and no empty one.
        board.writeIncomingData("T1:25;\r\nOK\nA\r".getBytes(StandardCharsets.UTF_8));
        board.writeIncomingData("\nB\n".getBytes(StandardCharsets.UTF_8));
        // T2=30; has no line end and is still expected as an answer of its own.
        board.writeIncomingData("T2=30;".getBytes(StandardCharsets.UTF_8));
        // Reading runs in the background, so the test waits for all six answers before comparing.
        Page.waitUntil(() -> session.answers().size() == 6);
        assertEquals(Arrays.asList("OK:connected", "OK:T1:25;", "OK:OK", "OK:A", "OK:B", "OK:T2=30;"), session.answers());

        assertEquals("OK:OK", Page.exec(usb, "write", "LED1").await());
        byte[] sent = new byte[5];
        // The board receives five bytes, LED1 and a newline, though write was given only LED1.
        board.readOutgoingData(sent);
        assertEquals("LED1\n", new String(sent, StandardCharsets.UTF_8));

        assertEquals("OK:OK", Page.exec(usb, "disconnect").last());
        assertEquals("ERROR:USB não conectado.", Page.exec(usb, "write", "LED2").await());
        // Nothing reads the closed port any more, and the session's callback hears nothing.
        assertThrows(IllegalStateException.class, () -> board.writeIncomingData("T3=1;".getBytes(StandardCharsets.UTF_8)));
        assertEquals(6, session.answers().size());
    }

    @Test
    public void connectFallsBackFromTheBestDeviceToTheFirstWithADriver() throws Exception {
        // This board has the chosen ids but no serial interface, so connect has to fall back to
        // the CH340 plugged after it.
        Boards.plugIn(Boards.withoutSerial(0x2341, 0x0042), true);
        Boards.plugIn(Boards.ch340(), true);
        Page.Answer session = Page.exec(usb, "connect", 115200);
        // Line coding for 115200 = 0x01C200 is the bytes 0x00, 0xC2 (logged as -62), 0x01, 0x00,
        // then stop 0, parity 0 and 8 data bits.
        assertEquals("OK:connected", session.await());
        // The CH340 has no communication interface: requests go to its only interface.
        assertEquals("33/32/0/0/[0, -62, 1, 0, 0, 0, 8]", RecordingConnection.controls.get(0));
    }

    @Test
    public void anAttachWhileConnectWaitsOpensThePortAndADetachClosesIt() throws Exception {
        // connect starts before any board exists, so the board has to appear while that call is
        // still pending.
        Page.Answer session = Page.exec(usb, "connect", 9600, 6000);
        UsbDevice arduino = Boards.plugIn(Boards.arduino(), true);
        // Announces the Arduino as Android does when a device is attached.
        activity.get().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            .putExtra(UsbManager.EXTRA_DEVICE, arduino));
        Page.waitUntil(() -> "OK:connected".equals(session.last()));
        // The connect's retries end with the attach's open: the port is not opened a second time.
        long retried = System.currentTimeMillis() + 1_000L;
        // Gives connect's pending retries a full second, long enough that a second answer would
        // show up.
        Page.waitUntil(() -> System.currentTimeMillis() > retried);
        assertEquals(Arrays.asList("OK:connected"), session.answers());
        assertEquals("OK:OK", Page.exec(usb, "write", "LED1").await());

        // Unplugging delivers the detach, which must close the port.
        Boards.unplug(activity.get(), arduino);
        assertEquals("ERROR:USB não conectado.", Page.exec(usb, "write", "LED1").await());
    }

    @Test
    public void aBoardUnpluggedAfterTheAttachLaunchIsNotTakenBackOnResume() throws Exception {
        UsbDevice arduino = Boards.plugIn(Boards.arduino(), true);
        // The activity starts from an attach intent that names the Arduino.
        ActivityController<MainActivity> launched = Page.launch(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            .putExtra(UsbManager.EXTRA_DEVICE, arduino));
        CordovaPlugin plugin = Page.plugin(launched.get(), "TalsatiaUsbSerial");
        Boards.unplug(launched.get(), arduino);
        // pause().resume() runs the resume path again; the board named by the launch intent is
        // gone, so connect must fail instead of using it.
        launched.pause().resume();
        assertEquals("ERROR:Este aparelho pode não suportar OTG USB host.", Page.exec(plugin, "connect", 9600, 300).await());
    }
}
