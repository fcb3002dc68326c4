/*
 * Stand-in for usb-serial-for-android (com.github.mik3y), which no registry here serves: written
 * from TalsatiaUsbSerialPlugin's calls, over Android's own USB API.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

public class Ch34xSerialDriver extends BulkSerialDriver {

    public Ch34xSerialDriver(UsbDevice device) {
        super(device);
    }
}
