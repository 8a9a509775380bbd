/*
 * Exposes a USB RFID reader to the Capacitor web layer. initialize() calls connect(), which picks
 * an attached device by vendor and product id, gets USB permission, opens one serial port at 9600
 * 8N1 and starts a SerialInputOutputManager that pushes incoming bytes to onNewData. Each chunk is
 * decoded as UTF-8, reduced to ASCII letters and digits and emitted as an rfidReaderEvent, while
 * progress and failures go out through status() as rfidReaderPluginLogEvent. connect() sets the
 * port, the manager and the connected flag, and disconnect() clears them; when permission must
 * first be requested, connect() returns false and the grant broadcast registered in load() calls
 * it again.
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
import com.google.android.gms.common.util.ArrayUtils
import com.hoho.android.usbserial.driver.CdcAcmSerialDriver
import com.hoho.android.usbserial.driver.FtdiSerialDriver
import com.hoho.android.usbserial.driver.ProbeTable
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.hoho.android.usbserial.util.SerialInputOutputManager

import java.io.IOException
import java.nio.charset.StandardCharsets

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// USB
@CapacitorPlugin(name = "RfidReader")
class RfidReaderPlugin : Plugin(), SerialInputOutputManager.Listener {

    companion object {
        private const val TAG = "RfidReaderPlugin"
        private const val INTENT_ACTION_GRANT_USB = "com.example.pos.dev.GRANT_USB"
        private const val WRITE_WAIT_MILLIS = 2000
        private const val READ_WAIT_MILLIS = 2000

        /**
         * Read buffer sizes for read(); connect() sets maxByte from the matched device's product
         * id.
         */
        private const val FOUR_DIGIT_MAX_BYTE = 8192
        private const val FIVE_DIGIT_MAX_BYTE = 10240
        /**
         * Index into driver.ports; connect() only rejects an empty port list.
         */
        private const val PORT_NUM = 0

        /**
         * Maps vendor 3111 with product 0x232A to the CDC ACM driver and 1027 with 24597 to the FTDI
         * driver; other matched devices get no driver from this table and connect() fails.
         */
        private fun getDefaultProbeTable(): ProbeTable {
            val probeTable = ProbeTable()
            probeTable.addProduct(3111, 0x232A, CdcAcmSerialDriver::class.java)
            probeTable.addProduct(1027, 24597, FtdiSerialDriver::class.java)
            return probeTable
        }

    }

    private var readOutput: String? = null

    /**
     * Assigned in connect() before the USB connection is opened, closed and nulled by
     * disconnect(); the io manager reads from this port once started.
     */
    private var usbSerialPort: UsbSerialPort? = null
    private var usbIoManager: SerialInputOutputManager? = null

    /**
     * Becomes true only after the port is opened and the io manager started; initialize() also
     * overwrites it with connect()'s return value.
     */
    private var connected = false

    /**
     * Listener callbacks are relaunched in this scope, so receive() and disconnect() run as
     * coroutines on the IO dispatcher rather than inside the callback itself.
     */
    private val scope = CoroutineScope(Dispatchers.IO)


    private var maxByte = 0
    /**
     * Vendor and product ids are checked separately, so any listed vendor paired with any listed
     * product matches, e.g. 3111 with 24597.
     */
    private val hardwareVendorIds = listOf(3111, 1027)
    private val hardwareProductIds = listOf(9002, 24597)

    private enum class UsbPermission {
        Unknown, Requested, Granted, Denied
    }

    /**
     * While Unknown, connect() may request permission once; after Requested, Granted or Denied a
     * null connection is only reported, because nothing here sets it back to Unknown.
     */
    private var usbPermission = UsbPermission.Unknown

    /**
     * Handles the result of the permission dialog started by connect(), records it and retries
     * connect(); the retry's outcome reaches the web layer only through status() events.
     */
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (INTENT_ACTION_GRANT_USB == intent.action) {
                usbPermission = if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    UsbPermission.Granted
                } else {
                    UsbPermission.Denied
                }
                connect()
            }
        }
    }

    /**
     * Registers the grant receiver; on Android 13+ it is not exported, and connect() addresses the
     * PendingIntent to this package with setPackage so the broadcast still arrives.
     */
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
        // Closes any current session first, so calling initialize() again reopens the port instead
        // of leaving the old manager running.
        if (connected) {
            disconnect()
        }
        // Resolves false when permission was only just requested; the later grant broadcast
        // reconnects without resolving this call again.
        connected = connect()
        val ret = JSObject()
        ret.put("success", connected)
        call.resolve(ret)
    }

    // Stop the execution of the plugin
    @PluginMethod
    @Throws(IOException::class)
    fun stop(call: PluginCall) {
        // Resolves success true whether or not a session was open.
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
        // Every attached device is logged; if several match, the last one iterated wins and also
        // decides maxByte.
        for (v in usbManager.deviceList.values) {
            status("device: $v")
            if (ArrayUtils.contains(hardwareVendorIds.toTypedArray(), v.vendorId) &&
                ArrayUtils.contains(hardwareProductIds.toTypedArray(), v.productId)
            ) {
                status("device found: $v")
                // Product 0x232A (9002) gives 8192 bytes; product 24597 falls to the else branch
                // and gives 10240.
                maxByte = when (v.productId) {
                    0x232A -> FOUR_DIGIT_MAX_BYTE
                    else ->
                        FIVE_DIGIT_MAX_BYTE
                }
                device = v
            }
        }

        if (device == null) {
            status("connection failed: device not found")
            return false
        }
        // Uses the custom probe table, not the default prober, so only the pairs registered in
        // getDefaultProbeTable() can yield a driver.
        val driver = UsbSerialProber(getDefaultProbeTable()).probeDevice(device)
        if (driver == null) {
            status("connection failed: no driver for device")
            return false
        }
        if (driver.ports.isEmpty()) {
            status("connection failed: not enough ports at device")
            return false
        }
        usbSerialPort = driver.ports[PORT_NUM]
        val usbConnection = usbManager.openDevice(driver.device)
        // openDevice returns null without permission; the first time, permission is requested and
        // false returned, and the grant broadcast later calls connect() again.
        if (usbConnection == null && usbPermission == UsbPermission.Unknown && !usbManager.hasPermission(driver.device)) {
            usbPermission = UsbPermission.Requested
            // From API 31 a PendingIntent must declare mutability; FLAG_MUTABLE lets the system
            // add EXTRA_PERMISSION_GRANTED to the delivered intent.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            val usbPermissionIntent = PendingIntent.getBroadcast(activity, 0, Intent(INTENT_ACTION_GRANT_USB).setPackage(activity.packageName), flags)
            usbManager.requestPermission(driver.device, usbPermissionIntent)
            status("connection failed: device permission requested")
            return false
        } else if (usbConnection == null) {
            status(if (!usbManager.hasPermission(driver.device)) "connection failed: permission denied" else "connection failed: open failed")
            return false
        }

        // Any failure while opening, configuring or starting the manager runs disconnect(), so a
        // half-opened port is closed and the fields are cleared.
        try {
            usbSerialPort?.open(usbConnection)
            usbSerialPort?.setParameters(9600, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
            // The manager reads continuously and reports data to onNewData and failures to
            // onRunError of this plugin.
            val ioManager = SerialInputOutputManager(usbSerialPort, this)
            ioManager.start()
            usbIoManager = ioManager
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
     * Polling read: blocks up to READ_WAIT_MILLIS for at most maxByte bytes, passes only the bytes
     * actually read to receive(), and treats an IOException as a lost connection.
     */
    private fun read() {
        if (!connected) {
            Toast.makeText(activity, "not connected", Toast.LENGTH_SHORT).show()
            return
        }
        try {
            val buffer = ByteArray(maxByte)
            val len = usbSerialPort?.read(buffer, READ_WAIT_MILLIS)
            if (len != null) {
                receive(buffer.copyOf(len))
            }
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

        // Extract alphanumeric part from the decoded data

        val result = JSObject()
        // Drops everything outside ASCII letters and digits, e.g. "\r\n12AB34\r\n" becomes
        // "12AB34"; a chunk with none of them still emits an event with an empty string, and each
        // chunk is handled on its own, so one tag split over two callbacks gives two events.
        val alphanumericData = decodedData.replace("[^a-zA-Z0-9]".toRegex(), "")
        result.put("rfidOutput", alphanumericData)
        notifyListeners("rfidReaderEvent", result)
    }

    /**
     * Diagnostics are sent to the web layer with the TAG prefix instead of the Android log.
     */
    fun status(str: String) {
        val result = JSObject()
        result.put("data", "$TAG - $str")
        notifyListeners("rfidReaderPluginLogEvent", result)
    }

    /**
     * Clears the flag first, removes the listener before stopping the manager so it has nothing
     * left to call back, then closes the port; an IOException from close is ignored and the port
     * reference is dropped either way.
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
     * Called by the io manager once for each chunk it reads.
     */
    override fun onNewData(data: ByteArray) {
        scope.launch {
            receive(data)
        }
    }

    /**
     * Called when the manager's read loop fails; the session is torn down, so initialize() must be
     * called again to resume.
     */
    override fun onRunError(e: java.lang.Exception) {
        scope.launch {
            status("connection lost: " + e.message)
            disconnect()
        }
    }

}
