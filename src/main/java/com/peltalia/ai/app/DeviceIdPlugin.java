/*
 * Exposes two JS methods that never reject. getAndroidId reads Settings.Secure.ANDROID_ID through
 * the activity's content resolver. getDeviceInfo returns the trimmed manufacturer, brand and model
 * from Build, plus a market name read from system properties by reflection. Every failure or null
 * value comes back as an empty string.
 */
package com.peltalia.ai.app;

import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;

@CapacitorPlugin(name = "DeviceId")
public class DeviceIdPlugin extends Plugin {

    @PluginMethod
    public void getAndroidId(PluginCall call) {
        String androidId = "";
        // A thrown exception or a null result both end up as "".
        try {
            androidId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ignore) {
            androidId = "";
        }

        JSObject result = new JSObject();
        result.put("androidId", androidId != null ? androidId : "");
        call.resolve(result);
    }

    @PluginMethod
    public void getDeviceInfo(PluginCall call) {
        JSObject result = new JSObject();
        result.put("manufacturer", safe(Build.MANUFACTURER));
        result.put("brand", safe(Build.BRAND));
        result.put("model", safe(Build.MODEL));
        result.put("marketName", getMarketName());
        call.resolve(result);
    }

    /**
     * Maps null to "" and trims, so the JS side never receives null for these fields.
     */
    private String safe(String value) {
        if (value == null) return "";
        return value.trim();
    }

    /**
     * Tries three property keys in order and returns the first non-empty value that differs from
     * Build.MODEL when case is ignored; if none qualifies, it returns "".
     */
    private String getMarketName() {
        String[] keys = new String[] {
            "ro.product.marketname",
            "ro.config.marketing_name",
            "ro.product.model_marketing"
        };

        try {
            // android.os.SystemProperties isn't part of the public SDK, so it is loaded by name; a
            // missing class or method falls through to "".
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method method = systemPropertiesClass.getMethod("get", String.class);
            for (String key : keys) {
                // get is static, so it is invoked with a null receiver.
                Object output = method.invoke(null, key);
                if (output == null) continue;
                String value = output.toString().trim();
                if (!value.isEmpty() && !value.equalsIgnoreCase(safe(Build.MODEL))) {
                    return value;
                }
            }
        } catch (Exception ignore) {
            // Ignore and return empty
        }
        return "";
    }
}
