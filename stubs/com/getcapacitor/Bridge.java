// Stand-in for Capacitor's bridge: holds the activity's plugins and runs the page's calls on them.
package com.getcapacitor;

import android.app.Activity;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Bridge {

    private final Activity activity;
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final Map<Integer, Runnable> permissionRequests = new HashMap<>();
    private int nextRequestCode = 1;

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plugin " + pluginClass.getName(), e);
            }
        }
    }

    public Activity getActivity() {
        return activity;
    }

    /** A call from the page: runs the @PluginMethod of the call's method name on the named plugin. */
    public void callPluginMethod(String pluginId, PluginCall call) {
        Plugin plugin = plugins.get(pluginId);
        if (plugin == null) {
            call.reject("Plugin " + pluginId + " is not implemented on android");
            return;
        }
        try {
            Method method = plugin.getClass().getMethod(call.getMethodName(), PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException();
            method.invoke(plugin, call);
        } catch (NoSuchMethodException e) {
            call.reject("Method " + call.getMethodName() + " is not implemented by " + pluginId);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause()));
        } catch (IllegalAccessException e) {
            call.reject(e.toString());
        }
    }

    void requestPermissions(String[] permissions, Runnable onAnswer) {
        int requestCode = nextRequestCode++;
        permissionRequests.put(requestCode, onAnswer);
        // Capacitor itself asks through activity result launchers, not request codes.
        activity.requestPermissions(permissions, requestCode);
    }

    void onRequestPermissionsResult(int requestCode) {
        Runnable onAnswer = permissionRequests.remove(requestCode);
        if (onAnswer != null) onAnswer.run();
    }

    void onDestroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
    }
}
