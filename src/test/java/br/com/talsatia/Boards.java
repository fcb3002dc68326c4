/*
 * Builds UsbDevice descriptions the way Android exposes them and feeds them to Robolectric's
 * shadow UsbManager, so the plug-in sees boards attach, detach and get asked for permission. All
 * board factories go through the private device helper, which numbers each device from a static
 * counter so it gets its own path and serial. plugIn registers a device with or without
 * permission, and unplug reverses that and delivers the detach broadcast. awaitPermissionRequest
 * lets a test catch the plug-in's pending permission request before sending it an answer.
 */
package br.com.talsatia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import br.com.talsatia.usbserial.TalsatiaUsbSerialPlugin;

import org.robolectric.RuntimeEnvironment;

/**
 * The simulated boards: real UsbDevices as Android describes them, plugged into Robolectric's
 * UsbManager. Robolectric's UsbRequest completes only once it is full, so each IN endpoint here
 * sends one byte a packet.
 */
public final class Boards {

    /**
     * Shared by every board built; each call to device takes the next value, so two boards built
     * in one run never share a path or serial number.
     */
    private static int nextId = 1;

    private Boards() {}

    /** An Arduino Uno: CDC-ACM, a communication interface and a data interface. */
    public static UsbDevice arduino() {
        // The communication interface holds only an interrupt endpoint. The CDC data interface
        // holds a 64-byte bulk OUT and a bulk IN whose maximum packet size of 1 makes each read
        // complete on a single byte.
        UsbInterface comm = iface(0, UsbConstants.USB_CLASS_COMM,
            new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 255));
        UsbInterface data = iface(1, UsbConstants.USB_CLASS_CDC_DATA,
            new UsbEndpoint(0x04, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
            new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0));
        // The device class is given as COMM as well as the interface classes, so a match can be
        // made at either level.
        return device(0x2341, 0x0043, UsbConstants.USB_CLASS_COMM, comm, data);
    }

    /** A clone board's CH340 chip: one vendor interface with bulk endpoints. */
    public static UsbDevice ch340() {
        UsbInterface serial = iface(0, UsbConstants.USB_CLASS_VENDOR_SPEC,
            new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 32, 0),
            new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0));
        return device(0x1A86, 0x7523, UsbConstants.USB_CLASS_VENDOR_SPEC, serial);
    }

    /** A hub: no serial port. */
    public static UsbDevice hub() {
        UsbInterface hub = iface(0, UsbConstants.USB_CLASS_HUB,
            new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 1, 12));
        return device(0x05E3, 0x0608, UsbConstants.USB_CLASS_HUB, hub);
    }

    /** A board of a known maker that offers no serial port (no bulk endpoints). */
    public static UsbDevice withoutSerial(int vid, int pid) {
        UsbInterface hid = iface(0, UsbConstants.USB_CLASS_HID,
            new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10));
        // Device class 0 leaves the class to the interfaces, here a single HID interface with only
        // an interrupt endpoint, so nothing on the device is bulk.
        return device(vid, pid, 0, hid);
    }

    public static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    public static UsbDevice plugIn(UsbDevice device, boolean granted) {
        // granted decides whether the shadow reports permission for this device from the start, so
        // a test can begin with a board that still has to be asked for.
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, granted);
        return device;
    }

    /** Unplugs the board as Android tells the app: gone from UsbManager, then a detach broadcast. */
    public static void unplug(Activity activity, UsbDevice device) {
        // The device is removed before the broadcast so that a receiver looking it up in
        // UsbManager already finds it gone; idling the main looper then runs the receivers.
        shadowOf(usbManager()).removeUsbDevice(device);
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
            .putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Waits until the app has asked Android for the permission, and consumes that request. */
    public static PendingIntent awaitPermissionRequest(Activity activity, UsbDevice device) {
        Intent request = new Intent(activity, MainActivity.class)
            .setAction(TalsatiaUsbSerialPlugin.ACTION_USB_PERMISSION);
        PendingIntent[] found = new PendingIntent[1];
        // FLAG_NO_CREATE turns getActivity into a lookup that returns null until a PendingIntent
        // with the same component, action and request code exists. The request code, device id +
        // 1, must therefore equal the plug-in's own, or the wait fails after 10 s.
        Page.waitUntil(() -> (found[0] = PendingIntent.getActivity(activity, device.getDeviceId() + 1,
            request, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE)) != null);
        // Cancelling consumes the request, so a later call waits for a new one instead of finding
        // this one again.
        found[0].cancel();
        return found[0];
    }

    private static UsbInterface iface(int id, int cls, UsbEndpoint... endpoints) {
        UsbInterface usbInterface = new UsbInterface(id, 0, null, cls, 0, 0);
        usbInterface.setEndpoints(endpoints);
        return usbInterface;
    }

    private static UsbDevice device(int vid, int pid, int cls, UsbInterface... interfaces) {
        UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 50);
        config.setInterfaces((Parcelable[]) interfaces);
        int id = nextId++;
        // The path ends in the counter padded to three digits: id 7 gives /dev/bus/usb/001/007.
        // The same id supplies the serial SN7, which the reader stub below also returns.
        return new UsbDevice.Builder("/dev/bus/usb/001/" + String.format("%03d", id), vid, pid, cls,
            0, 0, "Maker", "Board", "1.0", new UsbConfiguration[] {config}, "SN" + id,
            false, false, false, false, false)
            .build(new IUsbSerialReader.Stub() {
                @Override
                public String getSerial(String packageName) {
                    return "SN" + id;
                }
            });
    }
}
