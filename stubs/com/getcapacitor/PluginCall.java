// Stand-in for the Capacitor runtime (com.getcapacitor), written from this app's callers.
package com.getcapacitor;

import org.json.JSONArray;

/** One call from the web app: its options, and the way back for its result. */
public class PluginCall {
    /** Receives the call's result: data when resolved, or the rejection message. */
    public interface Callback { void result(PluginCall call, JSObject data, String error); }

    private final String methodName;
    private final JSObject data;
    private final Callback callback;

    public PluginCall(String methodName, JSObject data, Callback callback) {
        this.methodName = methodName;
        this.data = data;
        this.callback = callback;
    }

    public String getMethodName() { return methodName; }

    public JSArray getArray(String name) {
        JSONArray a = data.optJSONArray(name);
        if (a == null) return null;
        try { return new JSArray(a.toString()); } catch (Exception e) { return null; }
    }
    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object v = data.opt(name);
        return v instanceof Boolean ? (Boolean) v : defaultValue;
    }
    public Integer getInt(String name, Integer defaultValue) {
        Object v = data.opt(name);
        return v instanceof Number ? (Integer) ((Number) v).intValue() : defaultValue;
    }
    public String getString(String name, String defaultValue) {
        Object v = data.opt(name);
        return v instanceof String ? (String) v : defaultValue;
    }

    public void resolve() { callback.result(this, new JSObject(), null); }
    public void resolve(JSObject result) { callback.result(this, result, null); }
    public void reject(String message) { callback.result(this, null, message); }
}
