/*
 * Opens a URL or custom scheme in whichever app handles it, using an ACTION_VIEW intent, and
 * reports whether an activity was started.
 */
package com.peltalia.ai.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * LaunchApp plugin (Android)
 * Method: launchScheme
 * - input: url: String
 * - output: { completed: Boolean }
 */
@CapacitorPlugin(name = "LaunchApp")
public class LaunchAppPlugin extends Plugin {

    @PluginMethod
    public void launchScheme(PluginCall call) {
        String url = call.getString("url");
        // A null or empty url rejects; any other string is passed to Uri.parse as is.
        if (url == null || url.isEmpty()) {
            call.reject("缺少 url 参数");
            return;
        }

        JSObject result = new JSObject();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Lets the activity start even when the context is not itself an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            result.put("completed", true);
        } catch (ActivityNotFoundException e) {
            result.put("completed", false);
        } catch (Exception e) {
            result.put("completed", false);
        }
        call.resolve(result);
    }
}
