/*
 * Stand-in for usb-serial-for-android (com.github.mik3y), which no registry here serves: written
 * from TalsatiaUsbSerialPlugin's calls, over Android's own USB API.
 */
package com.hoho.android.usbserial.driver;

import java.util.HashMap;
import java.util.Map;

/** Which driver serves a vendor and product id, or a whole vendor. */
public class ProbeTable {

    private static final int ANY_PRODUCT = -1;

    private final Map<Long, Class<? extends UsbSerialDriver>> drivers = new HashMap<>();

    public ProbeTable addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass) {
        drivers.put(key(vendorId, productId), driverClass);
        return this;
    }

    ProbeTable addVendor(int vendorId, Class<? extends UsbSerialDriver> driverClass) {
        return addProduct(vendorId, ANY_PRODUCT, driverClass);
    }

    /** The product's own entry first, then its vendor's; null when neither is listed. */
    Class<? extends UsbSerialDriver> findDriver(int vendorId, int productId) {
        // findDriver is package-private here; in the library it is public.
        Class<? extends UsbSerialDriver> driverClass = drivers.get(key(vendorId, productId));
        return driverClass != null ? driverClass : drivers.get(key(vendorId, ANY_PRODUCT));
    }

    private static long key(int vendorId, int productId) {
        return ((long) vendorId << 32) | (productId & 0xFFFFFFFFL);
    }
}
