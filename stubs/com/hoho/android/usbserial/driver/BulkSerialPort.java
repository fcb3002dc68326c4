/*
 * Stand-in for usb-serial-for-android (com.github.mik3y), which no registry here serves: written
 * from TalsatiaUsbSerialPlugin's calls, over Android's own USB API.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;

/** A serial port on one interface, set up with the CDC-ACM class requests. */
class BulkSerialPort implements UsbSerialPort {

    private static final int REQUEST_TYPE_CLASS_OUT = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int CONTROL_TIMEOUT_MS = 5000;

    private final UsbInterface usbInterface;
    private final UsbEndpoint readEndpoint;
    private final UsbEndpoint writeEndpoint;
    private final int requestIndex;

    private UsbDeviceConnection connection;
    private UsbRequest readRequest;
    private boolean dtr;
    private boolean rts;

    BulkSerialPort(UsbInterface usbInterface, UsbEndpoint in, UsbEndpoint out, int requestIndex) {
        this.usbInterface = usbInterface;
        this.readEndpoint = in;
        this.writeEndpoint = out;
        this.requestIndex = requestIndex;
    }

    @Override
    public void open(UsbDeviceConnection connection) throws IOException {
        if (this.connection != null) {
            throw new IOException("Porta já aberta.");
        }
        if (!connection.claimInterface(usbInterface, true)) {
            throw new IOException("Não foi possível reservar a interface USB.");
        }
        UsbRequest request = new UsbRequest();
        if (!request.initialize(connection, readEndpoint)) {
            connection.releaseInterface(usbInterface);
            throw new IOException("Não foi possível preparar a leitura USB.");
        }
        this.connection = connection;
        this.readRequest = request;
    }

    @Override
    public void close() throws IOException {
        UsbDeviceConnection open = connection;
        if (open == null) {
            // Closing a port that is not open returns quietly here, while the library's close
            // throws an IOException.
            return;
        }
        connection = null;
        readRequest.close();
        readRequest = null;
        open.releaseInterface(usbInterface);
    }

    @Override
    public int read(byte[] dest, int timeoutMs) throws IOException {
        // timeoutMs is not used here: the read waits for a packet with no limit, while the library
        // gives up once a non-zero timeout passes.
        UsbDeviceConnection open = connection;
        UsbRequest request = readRequest;
        if (open == null || request == null) {
            throw new IOException("Porta fechada.");
        }
        // One packet at most: a bulk IN request completes on the device's first (short) packet.
        int length = Math.min(dest.length, readEndpoint.getMaxPacketSize());
        ByteBuffer buffer = ByteBuffer.wrap(dest, 0, length);
        if (!request.queue(buffer, length) || open.requestWait() != request) {
            throw new IOException("Leitura USB interrompida.");
        }
        return buffer.position();
    }

    @Override
    public void write(byte[] src, int timeoutMs) throws IOException {
        UsbDeviceConnection open = connection;
        if (open == null) {
            throw new IOException("Porta fechada.");
        }
        // The whole array goes out in one bulk transfer here, while the library splits a write
        // into chunks.
        int sent = open.bulkTransfer(writeEndpoint, src, src.length, timeoutMs);
        if (sent != src.length) {
            throw new IOException("Falha ao enviar " + src.length + " bytes (enviados: " + sent + ").");
        }
    }

    @Override
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        byte[] lineCoding = {
            (byte) baudRate,
            (byte) (baudRate >> 8),
            (byte) (baudRate >> 16),
            (byte) (baudRate >> 24),
            (byte) (stopBits == STOPBITS_1 ? 0 : 2),
            (byte) parity,
            (byte) dataBits
        };
        control(SET_LINE_CODING, 0, lineCoding);
    }

    @Override
    public void setDTR(boolean value) throws IOException {
        dtr = value;
        sendControlLineState();
    }

    @Override
    public void setRTS(boolean value) throws IOException {
        rts = value;
        sendControlLineState();
    }

    private void sendControlLineState() throws IOException {
        control(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
    }

    private void control(int request, int value, byte[] data) throws IOException {
        UsbDeviceConnection open = connection;
        if (open == null) {
            throw new IOException("Porta fechada.");
        }
        int length = data != null ? data.length : 0;
        int result = open.controlTransfer(
            REQUEST_TYPE_CLASS_OUT, request, value, requestIndex, data, length, CONTROL_TIMEOUT_MS);
        if (result < 0) {
            throw new IOException("Pedido USB 0x" + Integer.toHexString(request) + " recusado.");
        }
    }
}
