package io.ionic.starter

import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Looper
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingUsbManager::class])
class RfidReaderPluginTest {
    /**
     * The listeners are attached when the fields are built, before any test calls initialize, so
     * no log line from connecting is lost.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val logs = activity.listen("RfidReader", "rfidReaderPluginLogEvent")
    private val tags = activity.listen("RfidReader", "rfidReaderEvent")

    private fun logged() = logs.map { it.getString("data") }

    private fun reader() = UsbDeviceStandIn(3111, 0x232A, 7)

    @Test
    fun initializeConnectsToTheReader() {
        reader()
        assertTrue(activity.callPlugin("RfidReader", "initialize").getBoolean("success"))
        assertTrue(logged().any { it.startsWith("RfidReaderPlugin - device found: ") })
        assertTrue("RfidReaderPlugin - connected" in logged())
    }

    @Test
    fun theSecondReaderConnectsThroughItsFtdiChip() {
        val reader = UsbDeviceStandIn(1027, 24597, 9, interfaceClass = 0xFF)
        assertTrue(activity.callPlugin("RfidReader", "initialize").getBoolean("success"))
        // The first two bytes stand for the FTDI status bytes, which the driver drops from each
        // packet. The tag then arrives as AB 12 and is expected without its space.
        reader.send("\u0001\u0060AB 12\r\n")
        assertEquals("AB12", tags.poll(5, SECONDS)?.getString("rfidOutput"))
    }

    @Test
    fun initializeFailsForAnUnmatchedOrDriverlessDevice() {
        UsbDeviceStandIn(3111, 1234, 7)
        assertFalse(activity.callPlugin("RfidReader", "initialize").getBoolean("success"))
        assertEquals("RfidReaderPlugin - connection failed: device not found", logged().last())

        // These ids must give the no-driver failure rather than device not found, which the
        // assertion below tells apart.
        UsbDeviceStandIn(1027, 9002, 7)
        assertFalse(activity.callPlugin("RfidReader", "initialize").getBoolean("success"))
        assertEquals("RfidReaderPlugin - connection failed: no driver for device", logged().last())
    }

    @Test
    fun stopDisconnects() {
        val reader = reader()
        activity.callPlugin("RfidReader", "initialize")
        assertTrue(activity.callPlugin("RfidReader", "stop").getBoolean("success"))
        reader.send("AB 12\r\n")
        assertNull(tags.poll(1, SECONDS))
    }

    @Test
    fun grantedPermissionRetriesConnect() {
        reader()
        activity.sendBroadcast(Intent("com.example.pos.dev.GRANT_USB").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        // Idling the main looper delivers the broadcast to the plugin's receiver before the log is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("RfidReaderPlugin - connected" in logged())
    }
}
