/*
 * Stand-in for usb-serial-for-android (com.github.mik3y), which no registry here serves: written
 * from TalsatiaUsbSerialPlugin's calls, over Android's own USB API.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

public class ProlificSerialDriver extends BulkSerialDriver {

    public ProlificSerialDriver(UsbDevice device) {
        super(device);
    }
}
