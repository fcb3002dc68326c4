/*
 * Stand-in for usb-serial-for-android (com.github.mik3y), which no registry here serves: written
 * from TalsatiaUsbSerialPlugin's calls, over Android's own USB API.
 */
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.util.Arrays;

/** Reads a port on its own thread and hands each chunk, or the error that ends it, to a listener. */
public class SerialInputOutputManager implements Runnable {

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private static final int BUFFER_SIZE = 4096;

    private final UsbSerialPort port;
    private final Listener listener;
    private volatile boolean running;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void start() {
        running = true;
        Thread thread = new Thread(this, "SerialInputOutputManager");
        thread.setDaemon(true);
        thread.start();
    }

    /** Stops handing on data; the read under way ends when the port is closed. */
    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[BUFFER_SIZE];
        // This loop only reads; unlike the library's manager, which also sends data queued through
        // writeAsync, this stub never writes to the port.
        try {
            while (running) {
                int length = port.read(buffer, 0);
                if (length > 0 && running) {
                    listener.onNewData(Arrays.copyOf(buffer, length));
                }
            }
        } catch (Exception e) {
            if (running) {
                running = false;
                listener.onRunError(e);
            }
        }
    }
}
