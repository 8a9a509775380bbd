package io.ionic.starter

import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Looper
import java.util.concurrent.TimeUnit.MILLISECONDS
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
class SerialPluginTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val logs = activity.listen("Serial", "serialPluginLogEvent")
    private val weights = activity.listen("Serial", "scaleWeightEvent")

    private fun logged() = logs.map { it.getString("data") }

    /**
     * A frame size of 9 makes each bulk packet hold one whole reading: 12.50kg plus CR and LF is
     * nine bytes.
     */
    private fun scale() = UsbDeviceStandIn(0x1A86, 0x7523, 9)

    @Test
    fun initializeConnectsToTheScale() {
        scale()
        assertTrue(activity.callPlugin("Serial", "initialize").getBoolean("success"))
        assertTrue(logged().any { it.startsWith("SerialPlugin - device found: ") })
        assertTrue("SerialPlugin - connected" in logged())
    }

    @Test
    fun initializeFailsWithoutTheScaleOrItsDataInterface() {
        UsbDeviceStandIn(0x1A86, 0x1234, 9)
        assertFalse(activity.callPlugin("Serial", "initialize").getBoolean("success"))
        assertEquals("SerialPlugin - connection failed: device not found", logged().last())

        // A vendor-specific interface is not the CDC data interface the driver looks for, so the
        // driver offers no port and the plugin reports not enough ports.
        UsbDeviceStandIn(0x1A86, 0x7523, 9, interfaceClass = 0xFF)
        assertFalse(activity.callPlugin("Serial", "initialize").getBoolean("success"))
        assertEquals("SerialPlugin - connection failed: not enough ports at device", logged().last())
    }

    @Test
    fun eachReadingGivesOneWeightEvent() {
        val scale = scale()
        activity.callPlugin("Serial", "initialize")
        scale.send("12.50kg\r\n")
        assertEquals("12.50kg", weights.poll(5, SECONDS)?.getString("new_weight"))
        // The status line must give no event and the leading = must be dropped. So the next event
        // is 3.25lb, and none follows within 500 ms.
        scale.send("ST,GS,--\n")
        scale.send("=3.25lb\r\n")
        assertEquals("3.25lb", weights.poll(5, SECONDS)?.getString("new_weight"))
        assertNull(weights.poll(500, MILLISECONDS))
    }

    @Test
    fun stopDisconnects() {
        val scale = scale()
        activity.callPlugin("Serial", "initialize")
        assertTrue(activity.callPlugin("Serial", "stop").getBoolean("success"))
        scale.send("12.50kg\r\n")
        assertNull(weights.poll(1, SECONDS))
    }

    @Test
    fun grantedPermissionRetriesConnect() {
        scale()
        activity.sendBroadcast(Intent("com.example.pos.dev.GRANT_USB").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("SerialPlugin - connected" in logged())
    }
}
