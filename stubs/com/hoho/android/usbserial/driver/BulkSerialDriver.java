/*
 * Stand-in for usb-serial-for-android (com.github.mik3y), which no registry here serves: written
 * from TalsatiaUsbSerialPlugin's calls, over Android's own USB API.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What every driver here shares: a port for each interface of the device that has a bulk IN and a
 * bulk OUT endpoint. The chips' own vendor set-up is not rebuilt; every port speaks CDC-ACM.
 */
abstract class BulkSerialDriver implements UsbSerialDriver {

    private final UsbDevice device;
    private final List<UsbSerialPort> ports = new ArrayList<>();

    BulkSerialDriver(UsbDevice device) {
        this.device = device;
        int controlId = commInterfaceId(device);
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = endpoint;
                } else {
                    out = endpoint;
                }
            }
            if (in != null && out != null) {
                // Class requests go to the communication interface where there is one.
                int requestIndex = controlId >= 0 ? controlId : usbInterface.getId();
                ports.add(new BulkSerialPort(usbInterface, in, out, requestIndex));
            }
        }
    }

    /** The id of the device's communication (CDC) interface, or -1 when it has none. */
    static int commInterfaceId(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                return device.getInterface(i).getId();
            }
        }
        return -1;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.unmodifiableList(ports);
    }
}
