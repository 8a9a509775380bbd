// Stand-in for Capacitor's Android runtime: the base class of a plugin.
package com.getcapacitor;

import android.app.Activity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Plugin {
    private final Map<String, List<PluginCall>> listeners = new ConcurrentHashMap<>();
    private Activity activity;

    void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /** Called once the host has created the plugin. */
    public void load() {
    }

    /** Keeps the call for the event named in its data, as the web app's addListener does. */
    @PluginMethod
    public void addListener(PluginCall call) {
        listeners.computeIfAbsent(call.getData().optString("eventName"), name -> new CopyOnWriteArrayList<>()).add(call);
    }

    /** Delivers an event to each listener of that event. */
    protected void notifyListeners(String eventName, JSObject data) {
        for (PluginCall call : listeners.getOrDefault(eventName, List.of())) {
            call.resolve(data);
        }
    }
}
