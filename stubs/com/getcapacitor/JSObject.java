// Stand-in for Capacitor's Android runtime: the JSON object passed to and from the web app.
package com.getcapacitor;

import org.json.JSONObject;

public class JSObject extends JSONObject {
}
