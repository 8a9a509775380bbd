// Replacement for the USB serial driver library, written from this project's calls only: a CDC ACM device, read
// through android.hardware.usb.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class CdcAcmSerialDriver implements UsbSerialDriver {
    private static final int SET_LINE_CODING_REQUEST_TYPE = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    static final int CONTROL_TIMEOUT_MILLIS = 5000;

    private final UsbDevice device;
    private final List<UsbSerialPort> ports = new ArrayList<>();

    /** One port for the device's CDC data interface with a bulk IN and a bulk OUT endpoint, if it has one. */
    public CdcAcmSerialDriver(UsbDevice device) {
        this(device, UsbConstants.USB_CLASS_CDC_DATA);
    }

    CdcAcmSerialDriver(UsbDevice device, int dataInterfaceClass) {
        this.device = device;
        int controlInterface = 0;
        UsbInterface dataInterface = null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                controlInterface = usbInterface.getId();
            } else if (usbInterface.getInterfaceClass() == dataInterfaceClass && dataInterface == null
                    && bulkEndpoint(usbInterface, UsbConstants.USB_DIR_IN) != null
                    && bulkEndpoint(usbInterface, UsbConstants.USB_DIR_OUT) != null) {
                dataInterface = usbInterface;
            }
        }
        if (dataInterface != null) {
            ports.add(port(dataInterface, bulkEndpoint(dataInterface, UsbConstants.USB_DIR_IN), controlInterface));
        }
    }

    CdcAcmSerialPort port(UsbInterface dataInterface, UsbEndpoint readEndpoint, int controlInterface) {
        return new CdcAcmSerialPort(dataInterface, readEndpoint, controlInterface);
    }

    private static UsbEndpoint bulkEndpoint(UsbInterface usbInterface, int direction) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == direction) {
                return endpoint;
            }
        }
        return null;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return ports;
    }

    static class CdcAcmSerialPort implements UsbSerialPort {
        private final UsbInterface dataInterface;
        private final UsbEndpoint readEndpoint;
        private final int controlInterface;
        UsbDeviceConnection connection;
        private UsbRequest readRequest;

        CdcAcmSerialPort(UsbInterface dataInterface, UsbEndpoint readEndpoint, int controlInterface) {
            this.dataInterface = dataInterface;
            this.readEndpoint = readEndpoint;
            this.controlInterface = controlInterface;
        }

        /**
         * Opening an already open port claims the interface again here, whereas the library's port
         * throws an IOException when it is already open.
         */
        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (!connection.claimInterface(dataInterface, true)) {
                throw new IOException("could not claim data interface");
            }
            this.connection = connection;
            readRequest = new UsbRequest();
            if (!readRequest.initialize(connection, readEndpoint)) {
                throw new IOException("could not initialize read request");
            }
        }

        /** Sends SET_LINE_CODING: baud rate (4 bytes, little endian), stop bits, parity, data bits. */
        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // Any stop bits other than one are coded as two here, while the library codes one and
            // a half as 1 and rejects values it does not know.
            byte[] lineCoding = {
                (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) (stopBits == STOPBITS_1 ? 0 : 2), (byte) parity, (byte) dataBits
            };
            int sent = connection.controlTransfer(SET_LINE_CODING_REQUEST_TYPE, SET_LINE_CODING, 0, controlInterface,
                    lineCoding, lineCoding.length, CONTROL_TIMEOUT_MILLIS);
            if (sent < 0) {
                throw new IOException("setting line coding failed: " + sent);
            }
        }

        /** Queues the read request for one packet and waits for it; a timeout of 0 waits without limit. */
        @Override
        public int read(byte[] dest, int timeoutMillis) throws IOException {
            ByteBuffer buffer = ByteBuffer.wrap(dest, 0, Math.min(dest.length, readEndpoint.getMaxPacketSize()));
            if (!readRequest.queue(buffer)) {
                throw new IOException("read request failed");
            }
            try {
                if ((timeoutMillis > 0 ? connection.requestWait(timeoutMillis) : connection.requestWait()) != readRequest) {
                    throw new IOException("read request failed");
                }
            } catch (TimeoutException e) {
                readRequest.cancel();
                return 0;
            }
            return buffer.position();
        }

        @Override
        public void close() throws IOException {
            readRequest.close();
            connection.releaseInterface(dataInterface);
            connection.close();
        }
    }
}
