/*
 * Stand-in for usb-serial-for-android (com.github.mik3y), which no registry here serves: written
 * from TalsatiaUsbSerialPlugin's calls, over Android's own USB API.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/** Finds the driver for a device from a probe table. */
public class UsbSerialProber {

    private final ProbeTable table;
    private final boolean cdcAcmByClass;

    public UsbSerialProber(ProbeTable table) {
        this(table, false);
    }

    private UsbSerialProber(ProbeTable table, boolean cdcAcmByClass) {
        this.table = table;
        this.cdcAcmByClass = cdcAcmByClass;
    }

    /** Knows the USB-serial chips by vendor id, and any CDC-ACM device by its interface class. */
    public static UsbSerialProber getDefaultProber() {
        // Any product id from these four vendors matches here, whereas the library's default probe
        // table lists the specific vendor and product id pairs that each driver supports.
        ProbeTable chips = new ProbeTable()
            .addVendor(0x0403, FtdiSerialDriver.class)
            .addVendor(0x10C4, Cp21xxSerialDriver.class)
            .addVendor(0x1A86, Ch34xSerialDriver.class)
            .addVendor(0x067B, ProlificSerialDriver.class);
        return new UsbSerialProber(chips, true);
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            UsbSerialDriver driver = probeDevice(device);
            if (driver != null) {
                drivers.add(driver);
            }
        }
        return drivers;
    }

    /** The driver for the device, or null when the table does not know it. */
    public UsbSerialDriver probeDevice(UsbDevice device) {
        Class<? extends UsbSerialDriver> driverClass =
            table.findDriver(device.getVendorId(), device.getProductId());
        if (driverClass == null && cdcAcmByClass && BulkSerialDriver.commInterfaceId(device) >= 0) {
            driverClass = CdcAcmSerialDriver.class;
        }
        if (driverClass == null) {
            return null;
        }
        try {
            return driverClass.getConstructor(UsbDevice.class).newInstance(device);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Driver sem construtor (UsbDevice): " + driverClass.getName(), e);
        }
    }
}
