// Stand-in for the Capacitor runtime (com.getcapacitor), written from this app's callers.
package com.getcapacitor;

import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Base of a native plugin: context, life cycle, events to the web app and runtime permissions by alias. */
public class Plugin {
    BridgeActivity activity;
    private final Map<String, List<PluginCall>> listeners = new HashMap<>();
    private final Set<String> denied = new HashSet<>();
    private String[] pendingAliases;
    private PluginCall pendingCall;
    private String pendingCallback;

    public Context getContext() { return activity; }

    public void load() {}
    protected void handleOnStart() {}
    protected void handleOnResume() {}

    /** The web app listens to an event: the call is kept and resolved again with each event. */
    @PluginMethod public void addListener(PluginCall call) {
        listeners.computeIfAbsent(call.getString("eventName", ""), k -> new ArrayList<>()).add(call);
    }

    protected boolean hasListeners(String eventName) {
        return listeners.containsKey(eventName) && !listeners.get(eventName).isEmpty();
    }

    /** Hands data to each listener. Retaining matters only without listeners, and this app checks for them first. */
    protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        for (PluginCall call : listeners.getOrDefault(eventName, new ArrayList<>())) call.resolve(data);
    }

    private String[] strings(String alias) {
        for (Permission p : getClass().getAnnotation(CapacitorPlugin.class).permissions())
            if (p.alias().equals(alias)) return p.strings();
        return new String[0];
    }

    /** GRANTED when all the alias's permissions are granted, DENIED once a request for it was refused, else PROMPT. */
    public PermissionState getPermissionState(String alias) {
        boolean all = true;
        for (String s : strings(alias))
            all &= getContext().checkSelfPermission(s) == PackageManager.PERMISSION_GRANTED;
        if (all) return PermissionState.GRANTED;
        return denied.contains(alias) ? PermissionState.DENIED : PermissionState.PROMPT;
    }

    /** Asks for every alias; the call resolves with each alias's new state. */
    @PluginMethod public void requestPermissions(PluginCall call) {
        List<String> aliases = new ArrayList<>();
        for (Permission p : getClass().getAnnotation(CapacitorPlugin.class).permissions()) aliases.add(p.alias());
        request(aliases.toArray(new String[0]), call, null);
    }

    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        request(new String[] { alias }, call, callbackName);
    }

    private void request(String[] aliases, PluginCall call, String callbackName) {
        pendingAliases = aliases;
        pendingCall = call;
        pendingCallback = callbackName;
        List<String> perms = new ArrayList<>();
        for (String a : aliases) perms.addAll(Arrays.asList(strings(a)));
        activity.askPermissions(this, perms.toArray(new String[0]));
    }

    /** The user's answer: the @PermissionCallback method of the given name runs with the same call. */
    void onPermissionResult() {
        JSObject states = new JSObject();
        for (String a : pendingAliases) {
            if (getPermissionState(a) != PermissionState.GRANTED) denied.add(a);
            states.put(a, getPermissionState(a).name().toLowerCase());
        }
        if (pendingCallback == null) { pendingCall.resolve(states); return; }
        try {
            Method m = getClass().getDeclaredMethod(pendingCallback, PluginCall.class);
            m.setAccessible(true);
            m.invoke(this, pendingCall);
        } catch (ReflectiveOperationException e) {
            pendingCall.reject("Permission callback " + pendingCallback + " failed: " + e);
        }
    }
}
