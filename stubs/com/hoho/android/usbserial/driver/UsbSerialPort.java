// Replacement for the USB serial driver library, written from this project's calls only: one serial port of a USB
// device.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {
    int DATABITS_8 = 8;
    int STOPBITS_1 = 1;
    int PARITY_NONE = 0;

    void open(UsbDeviceConnection connection) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    /** Reads one packet into dest; returns the number of bytes received, 0 when the timeout passes first. */
    int read(byte[] dest, int timeoutMillis) throws IOException;

    void close() throws IOException;
}
