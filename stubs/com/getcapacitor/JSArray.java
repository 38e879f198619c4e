// Stand-in for the Capacitor runtime (com.getcapacitor), written from this app's callers.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

/** A JSON array handed between the web app and a plugin. */
public class JSArray extends JSONArray {
    public JSArray() { super(); }
    public JSArray(String json) throws JSONException { super(json); }
}
