// Stand-in for the Capacitor runtime (com.getcapacitor), written from this app's callers.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The Capacitor app's activity: it makes the registered plugins and routes the web app's calls to them. */
public class BridgeActivity extends Activity {
    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private Plugin permissionAsker;

    public void registerPlugin(Class<? extends Plugin> plugin) { pluginClasses.add(plugin); }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> c : pluginClasses) {
            try {
                Plugin p = c.getDeclaredConstructor().newInstance();
                p.activity = this;
                plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), p);
                p.load();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Plugin " + c.getName() + " could not be made", e);
            }
        }
    }

    @Override protected void onStart() {
        super.onStart();
        for (Plugin p : plugins.values()) p.handleOnStart();
    }

    @Override protected void onResume() {
        super.onResume();
        for (Plugin p : plugins.values()) p.handleOnResume();
    }

    /** The bridge: a web-app call goes to the named plugin's @PluginMethod of that name. */
    public void callPlugin(String pluginName, String methodName, JSObject options, PluginCall.Callback callback) {
        PluginCall call = new PluginCall(methodName, options, callback);
        Plugin p = plugins.get(pluginName);
        if (p == null) { call.reject("\"" + pluginName + "\" plugin is not implemented on android"); return; }
        for (Method m : p.getClass().getMethods()) {
            if (!m.getName().equals(methodName) || !m.isAnnotationPresent(PluginMethod.class)) continue;
            try {
                // The method runs at once on the calling thread, where Capacitor queues each call
                // on its own plugin thread; in this stub a call's work has begun before callPlugin
                // returns.
                m.invoke(p, call);
            } catch (InvocationTargetException e) {
                call.reject(String.valueOf(e.getCause()));
            } catch (IllegalAccessException e) {
                call.reject(e.toString());
            }
            return;
        }
        call.reject("No method " + methodName + " on plugin " + pluginName);
    }

    void askPermissions(Plugin plugin, String[] permissions) {
        permissionAsker = plugin;
        requestPermissions(permissions, 1);
    }

    /** The user's answer goes back to the plugin that asked. */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissionAsker != null) permissionAsker.onPermissionResult();
    }
}
