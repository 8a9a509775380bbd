/*
 * Connects to a USB serial scale with one fixed vendor and product id and forwards weight readings
 * to the web layer. initialize() calls connect(), which finds the device, gets a driver from the
 * library's default prober, requests permission if needed, opens port portNum at 9600 8N1 and
 * starts a SerialInputOutputManager. Chunks arriving at onNewData are decoded as UTF-8 and
 * searched for a decimal number followed by a unit, and the first match is emitted as a
 * scaleWeightEvent. Progress and failures go out as serialPluginLogEvent through status(), and
 * disconnect() resets the port, the manager and the connected flag.
 */
package io.ionic.starter

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.widget.Toast

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.hoho.android.usbserial.util.SerialInputOutputManager

import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.regex.Pattern

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// USB
@CapacitorPlugin(name = "Serial")
class SerialPlugin : Plugin(), SerialInputOutputManager.Listener {

    companion object {
        private const val TAG = "SerialPlugin"
        /**
         * Same action string as in RfidReaderPlugin; when both plugins are loaded, each receiver
         * gets every grant broadcast and calls its own connect().
         */
        private const val INTENT_ACTION_GRANT_USB = "com.example.pos.dev.GRANT_USB"
        private const val WRITE_WAIT_MILLIS = 2000
        private const val READ_WAIT_MILLIS = 2000
        /**
         * connect() accepts only a device whose vendor and product id both equal these values.
         */
        private const val SCALE_VENDOR_ID = 0x1A86
        private const val SCALE_PRODUCT_ID = 0x7523
    }

    private var readOutput: String? = null
    private var usbSerialPort: UsbSerialPort? = null
    private var usbIoManager: SerialInputOutputManager? = null
    /**
     * Port index used by connect(); only an empty port list is rejected, so a value above 0 needs
     * a driver with that many ports.
     */
    private var portNum = 0
    private var withIoManager = false

    private var connected = false
    private val scope = CoroutineScope(Dispatchers.IO)

    private enum class UsbPermission {
        Unknown, Requested, Granted, Denied
    }

    /**
     * While Unknown, connect() may request permission once; nothing here sets it back to Unknown.
     */
    private var usbPermission = UsbPermission.Unknown

    /**
     * Records the permission result and retries connect(); the outcome is reported only through
     * status() events.
     */
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (INTENT_ACTION_GRANT_USB == intent.action) {
                usbPermission = if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) UsbPermission.Granted else UsbPermission.Denied
                connect()
            }
        }
    }

    override fun load() {
        val filter = IntentFilter(INTENT_ACTION_GRANT_USB)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            activity.registerReceiver(broadcastReceiver, filter)
        }
    }

    @PluginMethod
    @Throws(IOException::class)
    fun initialize(call: PluginCall) {
        if (connected) {
            disconnect()
        }

        // Resolves false when permission was only just requested; the grant broadcast reconnects
        // later without resolving this call again.
        connected = connect()

        val ret = JSObject()
        ret.put("success", connected)
        call.resolve(ret)
    }

    // Stop the execution of the plugin
    @PluginMethod
    @Throws(IOException::class)
    fun stop(call: PluginCall) {
        if (connected) {
            disconnect()
        }
        val ret = JSObject()
        ret.put("success", true)
        call.resolve(ret)
    }

    private fun connect(): Boolean {
        var device: UsbDevice? = null
        val usbManager = activity.getSystemService(Context.USB_SERVICE) as UsbManager
        // Every device is logged; if several match, the last one iterated is used.
        for (v in usbManager.deviceList.values) {
            status("device: $v")
            if (v.vendorId == SCALE_VENDOR_ID && v.productId == SCALE_PRODUCT_ID) {
                status("device found: $v")
                device = v
            }
        }

        if (device == null) {
            status("connection failed: device not found")
            return false
        }
        // The library's built-in table decides the driver for this id pair; null means it lists
        // none.
        val driver = UsbSerialProber.getDefaultProber().probeDevice(device)
        if (driver == null) {
            status("connection failed: no driver for device")
            return false
        }
        if (driver.ports.isEmpty()) {
            status("connection failed: not enough ports at device")
            return false
        }
        usbSerialPort = driver.ports[portNum]
        val usbConnection = usbManager.openDevice(driver.device)
        // Without permission openDevice returns null; the first time a request is sent and false
        // returned, later cases just report the failure.
        if (usbConnection == null && usbPermission == UsbPermission.Unknown && !usbManager.hasPermission(driver.device)) {
            usbPermission = UsbPermission.Requested
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            val usbPermissionIntent = PendingIntent.getBroadcast(activity, 0, Intent(INTENT_ACTION_GRANT_USB).setPackage(activity.packageName), flags)
            usbManager.requestPermission(driver.device, usbPermissionIntent)
            status("connection failed: device permission requested")
            return false
        } else if (usbConnection == null) {
            status(if (!usbManager.hasPermission(driver.device)) "connection failed: permission denied" else "connection failed: open failed")
            return false
        }

        // A failure while opening, configuring or starting the manager runs disconnect(), so a
        // half-opened port is closed.
        try {
            usbSerialPort?.open(usbConnection)
            usbSerialPort?.setParameters(9600, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
            usbIoManager = SerialInputOutputManager(usbSerialPort, this)
            usbIoManager?.start()
            status("connected")
            connected = true
        } catch (e: Exception) {
            status("connection failed: " + e.message)
            disconnect()
            return false
        }
        return true
    }

    /**
     * Polling read of up to 8192 bytes within READ_WAIT_MILLIS; the non-null assertion relies on
     * connect() setting the flag only after the port opens and disconnect() clearing it before the
     * port is nulled.
     */
    private fun read() {
        if (!connected) {
            Toast.makeText(activity, "not connected", Toast.LENGTH_SHORT).show()
            return
        }
        try {
            val buffer = ByteArray(8192)
            val len: Int = usbSerialPort!!.read(buffer, READ_WAIT_MILLIS)
            receive(buffer.copyOf(len))
        } catch (e: IOException) {
            status("connection lost: " + e.message)
            disconnect()
        }
    }



    private fun receive(data: ByteArray) {
        status("receive " + data.size + " bytes\n")

        // Decode the received data as a string
        val decodedData = data.toString(StandardCharsets.UTF_8)
        status("receive decoded data: $decodedData \n")

        // Extract the weight reading (number with unit) from the decoded data
        val weightRegex = Pattern.compile("\\d+\\.\\d+(lb|kg|oz|g)")
        val matcher = weightRegex.matcher(decodedData)

        // Only the first match in a chunk is sent, and a reading split across two callbacks
        // matches in neither.
        if (matcher.find()) {
            val weight = matcher.group(0)
            status("receiving data: $weight")


            val result = JSObject()
            result.put("new_weight", weight)
            notifyListeners("scaleWeightEvent", result)
        }
    }



    /**
     * Diagnostics go to the web layer with the TAG prefix instead of the Android log.
     */
    fun status(str: String) {
        val result = JSObject()
        result.put("data", "$TAG - $str")
        notifyListeners("serialPluginLogEvent", result)
    }

    /**
     * Clears the flag, removes the listener before stopping the manager, then closes the port; an
     * IOException from close is ignored and the port reference is dropped anyway.
     */
    private fun disconnect() {
        connected = false
        try {
            if (usbIoManager != null) {
                usbIoManager?.setListener(null)
                usbIoManager?.stop()
            }
            usbIoManager = null
            usbSerialPort?.close()
        } catch (ignored: IOException) {
        }
        usbSerialPort = null
    }

    /**
     * The manager calls this once for each chunk it reads; parsing runs in a coroutine on the IO
     * dispatcher.
     */
    override fun onNewData(data: ByteArray) {
        scope.launch {
            receive(data)
        }
    }

    /**
     * The manager's read loop has failed; the session is torn down and initialize() must be called
     * again.
     */
    override fun onRunError(e: java.lang.Exception) {
        scope.launch {
            status("connection lost: " + e.message)
            disconnect()
        }
    }
}
