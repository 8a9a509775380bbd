/*
 * Registers the Serial and RfidReader plugins before super.onCreate, because the bridge creates
 * only the plugins registered by then.
 */
package io.ionic.starter

import android.os.Bundle
import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(SerialPlugin::class.java)
        registerPlugin(RfidReaderPlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
