// Stand-in for the Capacitor runtime (com.getcapacitor), written from this app's callers.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSON object handed between the web app and a plugin; put throws no checked exception. */
public class JSObject extends JSONObject {
    public JSObject() { super(); }
    public JSObject(String json) throws JSONException { super(json); }

    @Override public JSObject put(String key, Object value) {
        try { super.put(key, value); } catch (JSONException e) { throw new IllegalArgumentException(e); }
        return this;
    }
    @Override public JSObject put(String key, boolean value) { return put(key, (Object) value); }
}
