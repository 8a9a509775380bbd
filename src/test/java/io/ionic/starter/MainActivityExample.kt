/*
 * Runs the whole app under Robolectric as the web side would. All data and log events of both
 * plugins go into one queue. It initializes both plugins, has the scale send two readings and the
 * reader one tag, then stops both plugins. Each event is printed as it arrives. The wait ends
 * after three events without a data field, or after ten seconds with no event.
 */
package io.ionic.starter

import com.getcapacitor.JSObject
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The start: does the web side's part against MainActivity, with a scale and an RFID reader attached. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingUsbManager::class])
class MainActivityExample {
    @Test
    fun run() {
        val scale = UsbDeviceStandIn(0x1A86, 0x7523, 9)
        val reader = UsbDeviceStandIn(3111, 0x232A, 7)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val events = LinkedBlockingQueue<JSObject>()
        for (event in listOf("scaleWeightEvent", "serialPluginLogEvent")) activity.listen("Serial", event, events)
        for (event in listOf("rfidReaderEvent", "rfidReaderPluginLogEvent")) activity.listen("RfidReader", event, events)

        for (plugin in listOf("Serial", "RfidReader")) {
            println("$plugin.initialize -> success: ${activity.callPlugin(plugin, "initialize").getBoolean("success")}")
        }
        scale.send("12.50kg\r\n")
        scale.send("07.25kg\r\n")
        reader.send("AB 12\r\n")
        var deviceEvents = 0
        while (deviceEvents < 3) {
            val event = events.poll(10, SECONDS) ?: break
            println("event: $event")
            // Log events carry their text under data, so only events without it count as device
            // events: two weights and one tag make three.
            if (!event.has("data")) deviceEvents++
        }
        for (plugin in listOf("Serial", "RfidReader")) {
            println("$plugin.stop -> success: ${activity.callPlugin(plugin, "stop").getBoolean("success")}")
        }
    }
}
