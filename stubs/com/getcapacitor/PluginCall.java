// Stand-in for Capacitor's Android runtime: one call from the web app.
package com.getcapacitor;

import java.util.function.Consumer;

public class PluginCall {
    private final JSObject data;
    private final Consumer<JSObject> callback;

    /**
     * Capacitor's constructor takes a message handler and call ids instead.
     */
    public PluginCall(JSObject data, Consumer<JSObject> callback) {
        this.data = data;
        this.callback = callback;
    }

    public JSObject getData() {
        return data;
    }

    /** Hands the result to the web app's callback. */
    public void resolve(JSObject result) {
        callback.accept(result);
    }
}
