// Replacement for the USB serial driver library, written from this project's calls only: which driver serves which
// vendor and product id.
package com.hoho.android.usbserial.driver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProbeTable {
    private final Map<List<Integer>, Class<? extends UsbSerialDriver>> drivers = new HashMap<>();

    public ProbeTable addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass) {
        drivers.put(List.of(vendorId, productId), driverClass);
        return this;
    }

    public Class<? extends UsbSerialDriver> findDriver(int vendorId, int productId) {
        return drivers.get(List.of(vendorId, productId));
    }
}
