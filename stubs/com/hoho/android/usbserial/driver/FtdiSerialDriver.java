// Replacement for the USB serial driver library, written from this project's calls only: a single-port FTDI device,
// whose every bulk IN packet begins with two status bytes.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

public class FtdiSerialDriver extends CdcAcmSerialDriver {
    private static final int SET_BAUD_RATE = 3;
    private static final int SET_DATA = 4;
    /** Codes of the baud rate divisor's fraction, by eighths. */
    private static final int[] FRACTION_CODES = {0, 3, 2, 4, 1, 5, 6, 7};

    public FtdiSerialDriver(UsbDevice device) {
        super(device, UsbConstants.USB_CLASS_VENDOR_SPEC);
    }

    @Override
    CdcAcmSerialPort port(UsbInterface dataInterface, UsbEndpoint readEndpoint, int controlInterface) {
        return new CdcAcmSerialPort(dataInterface, readEndpoint, controlInterface) {
            /** Divides the 3 MHz clock by the baud rate, in eighths, then sets data bits, parity and stop bits. */
            @Override
            public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
                int eighths = (24000000 + baudRate / 2) / baudRate;
                int fraction = FRACTION_CODES[eighths & 7];
                control(SET_BAUD_RATE, eighths >> 3 | (fraction & 3) << 14, fraction >> 2);
                control(SET_DATA, dataBits | parity << 8 | (stopBits == STOPBITS_1 ? 0 : 2) << 11, 0);
            }

            private void control(int request, int value, int index) throws IOException {
                if (connection.controlTransfer(UsbConstants.USB_TYPE_VENDOR, request, value, index, null, 0,
                        CONTROL_TIMEOUT_MILLIS) < 0) {
                    throw new IOException("FTDI request " + request + " failed");
                }
            }

            @Override
            public int read(byte[] dest, int timeoutMillis) throws IOException {
                // A packet shorter than the two status bytes gives 0 here; the library throws an
                // IOException instead.
                int length = Math.max(super.read(dest, timeoutMillis) - 2, 0);
                System.arraycopy(dest, 2, dest, 0, length);
                return length;
            }
        };
    }
}
