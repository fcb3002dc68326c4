/*
 * Stand-in for usb-serial-for-android (com.github.mik3y), which no registry here serves: written
 * from TalsatiaUsbSerialPlugin's calls, over Android's own USB API.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/** One serial port of a driver. */
public interface UsbSerialPort {

    int DATABITS_8 = 8;
    int STOPBITS_1 = 1;
    int PARITY_NONE = 0;

    void open(UsbDeviceConnection connection) throws IOException;

    void close() throws IOException;

    /** Blocks until the device sends data; returns how many bytes were put at the start of dest. */
    int read(byte[] dest, int timeoutMs) throws IOException;

    void write(byte[] src, int timeoutMs) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void setDTR(boolean value) throws IOException;

    void setRTS(boolean value) throws IOException;
}
