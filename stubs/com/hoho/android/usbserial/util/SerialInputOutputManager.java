// Replacement for the USB serial driver library, written from this project's calls only: a thread that reads a port
// and hands what arrives to a listener.
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Arrays;

public class SerialInputOutputManager implements Runnable {
    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private volatile Listener listener;
    private volatile boolean running;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void start() {
        running = true;
        new Thread(this, "SerialInputOutputManager").start();
    }

    /** Ends the thread without reporting an error. */
    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            while (running) {
                int length = port.read(buffer, 0);
                Listener current = listener;
                if (length > 0 && running && current != null) {
                    current.onNewData(Arrays.copyOf(buffer, length));
                }
            }
        } catch (IOException e) {
            Listener current = listener;
            if (running && current != null) {
                current.onRunError(e);
            }
        }
    }
}
