// Stand-in for Capacitor's bridge: the base of every plugin, with its permissions and events.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Plugin {

    protected Bridge bridge;
    private final Set<String> deniedAliases = new HashSet<>();
    private final Map<String, List<PluginCall>> eventListeners = new HashMap<>();
    private final Map<String, List<JSObject>> retainedEvents = new HashMap<>();

    public Activity getActivity() {
        return bridge.getActivity();
    }

    public Context getContext() {
        return bridge.getActivity();
    }

    private Permission[] permissions() {
        return getClass().getAnnotation(CapacitorPlugin.class).permissions();
    }

    private String[] permissionStrings(String alias) {
        for (Permission permission : permissions()) {
            if (permission.alias().equals(alias)) return permission.strings();
        }
        return new String[0];
    }

    public PermissionState getPermissionState(String alias) {
        boolean granted = true;
        for (String permission : permissionStrings(alias)) {
            granted &= getContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) return PermissionState.GRANTED;
        // Refusals live only in this plugin's memory; Capacitor also stores request history in
        // preferences and can report prompt-with-rationale.
        return deniedAliases.contains(alias) ? PermissionState.DENIED : PermissionState.PROMPT;
    }

    @PluginMethod
    public void checkPermissions(PluginCall call) {
        JSObject result = new JSObject();
        for (Permission permission : permissions()) {
            result.put(permission.alias(), getPermissionState(permission.alias()).toString());
        }
        call.resolve(result);
    }

    @PluginMethod
    public void requestPermissions(PluginCall call) {
        List<String> aliases = new ArrayList<>();
        for (Permission permission : permissions()) aliases.add(permission.alias());
        requestPermissionForAliases(aliases, () -> checkPermissions(call));
    }

    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        requestPermissionForAliases(List.of(alias), () -> runPermissionCallback(callbackName, call));
    }

    /** Asks the activity for the aliases' permissions; the answer records refusals, then runs onAnswer. */
    private void requestPermissionForAliases(List<String> aliases, Runnable onAnswer) {
        List<String> strings = new ArrayList<>();
        for (String alias : aliases) strings.addAll(List.of(permissionStrings(alias)));
        bridge.requestPermissions(strings.toArray(new String[0]), () -> {
            for (String alias : aliases) {
                if (getPermissionState(alias) == PermissionState.GRANTED) deniedAliases.remove(alias);
                else deniedAliases.add(alias);
            }
            onAnswer.run();
        });
    }

    private void runPermissionCallback(String callbackName, PluginCall call) {
        for (Class<?> type = getClass(); type != Plugin.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(callbackName) && method.isAnnotationPresent(PermissionCallback.class)) {
                    try {
                        method.setAccessible(true);
                        method.invoke(this, call);
                    } catch (ReflectiveOperationException e) {
                        call.reject("Permission callback " + callbackName + " failed: " + e.getCause());
                    }
                    return;
                }
            }
        }
        call.reject("No permission callback " + callbackName);
    }

    /** The page listens for an event: { eventName }. The call stays open for every event. */
    @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
    public void addListener(PluginCall call) {
        String eventName = call.getString("eventName");
        call.save();
        List<JSObject> retained;
        synchronized (eventListeners) {
            eventListeners.computeIfAbsent(eventName, name -> new ArrayList<>()).add(call);
            retained = retainedEvents.remove(eventName);
        }
        if (retained != null) {
            for (JSObject data : retained) call.resolve(data);
        }
    }

    protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        List<PluginCall> listeners;
        synchronized (eventListeners) {
            listeners = eventListeners.get(eventName);
            if (listeners == null) {
                if (retainUntilConsumed) retainedEvents.computeIfAbsent(eventName, name -> new ArrayList<>()).add(data);
                return;
            }
            listeners = new ArrayList<>(listeners);
        }
        for (PluginCall listener : listeners) listener.resolve(data);
    }

    protected void handleOnDestroy() {}
}
