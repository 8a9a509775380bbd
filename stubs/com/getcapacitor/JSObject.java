// Stand-in for Capacitor's Android runtime (the host that loads the plugins): the JSON object passed to and from the web app.
package com.getcapacitor;

import org.json.JSONObject;

public class JSObject extends JSONObject {
}
