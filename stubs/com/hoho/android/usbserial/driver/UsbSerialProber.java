// Replacement for the USB serial driver library, written from this project's calls only: makes the driver that a
// probe table gives for a device.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

public class UsbSerialProber {
    private final ProbeTable probeTable;

    public UsbSerialProber(ProbeTable probeTable) {
        this.probeTable = probeTable;
    }

    /** Knows the scale's ids (0x1A86/0x7523), served by the CDC ACM driver. */
    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber(new ProbeTable().addProduct(0x1A86, 0x7523, CdcAcmSerialDriver.class));
    }

    /** Returns the table's driver for the device's ids, or null when it has none. */
    public UsbSerialDriver probeDevice(UsbDevice device) {
        Class<? extends UsbSerialDriver> driverClass = probeTable.findDriver(device.getVendorId(), device.getProductId());
        if (driverClass == null) {
            return null;
        }
        try {
            return driverClass.getConstructor(UsbDevice.class).newInstance(device);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create driver " + driverClass.getName(), e);
        }
    }
}
