// Stand-in for the USB devices (the scale and the RFID reader), built on Robolectric's USB shadows, and the web
// side's calls through the Capacitor host; shared by the tests and the example.
package io.ionic.starter

import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import com.getcapacitor.BridgeActivity
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import java.util.concurrent.BlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager

/** Records the connection opened for each device, so that the device can send on it. */
@Implements(UsbManager::class)
class RecordingUsbManager : ShadowUsbManager() {
    /**
     * Lets the device side reach the connection; each open replaces the entry for that device.
     */
    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection? =
        super.openDevice(device).also { connections[device.deviceName] = it }

    companion object {
        /**
         * Static, so entries outlive the test that made them.
         */
        val connections = ConcurrentHashMap<String, UsbDeviceConnection>()
    }
}

/** A device with one interface (CDC data by default) whose bulk IN packet is one frame, attached with permission. */
class UsbDeviceStandIn(vendorId: Int, productId: Int, frameSize: Int, interfaceClass: Int = UsbConstants.USB_CLASS_CDC_DATA) {
    val device: UsbDevice

    init {
        val usbInterface = UsbInterface(0, 0, "data", interfaceClass, 0, 0)
        // 0x81 is endpoint 1 IN, 0x01 endpoint 1 OUT; the drivers need bulk both ways, and an IN
        // packet of frameSize makes each read one frame.
        usbInterface.setEndpoints(arrayOf(
            UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, frameSize, 0),
            UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        val configuration = UsbConfiguration(1, "serial", 0, 50)
        configuration.setInterfaces(arrayOf(usbInterface))
        // The name comes from the ids, so different ids get separate connections and equal ids
        // update one device.
        device = UsbDevice.Builder("/dev/bus/usb/001/$vendorId-$productId", vendorId, productId, 0, 0, 0,
            "maker", "device", "1.0", arrayOf(configuration), "0001", false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() {
                override fun getSerial(packageName: String) = "0001"
            })
        val usbManager = RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE) as UsbManager
        // true grants permission, so the plugin opens the device without asking.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true)
    }

    /** Sends one frame on the connection the plugin opened; with the port closed, nothing receives it. */
    fun send(frame: String) {
        try {
            // Before the plugin has opened the device, getValue throws NoSuchElementException,
            // which is not caught.
            shadowOf(RecordingUsbManager.connections.getValue(device.deviceName)).writeIncomingData(frame.toByteArray())
        } catch (portClosed: IllegalStateException) {
        }
    }
}

/** Calls a plugin method as the web app does and returns what it resolves. */
fun BridgeActivity.callPlugin(plugin: String, method: String): JSObject {
    var result: JSObject? = null
    // Works only because the call resolves before returning; a later resolve would make !! throw.
    call(plugin, method, PluginCall(JSObject()) { result = it })
    return result!!
}

/** Adds a listener for a plugin's event, as the web app does; the events arrive in the queue. */
fun BridgeActivity.listen(plugin: String, event: String, events: BlockingQueue<JSObject> = LinkedBlockingQueue()): BlockingQueue<JSObject> {
    call(plugin, "addListener", PluginCall(JSObject().apply { put("eventName", event) }) { events.add(it) })
    return events
}
