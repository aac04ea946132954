// Stand-in for Capacitor's bridge: one call from the page, settled through the page's listener.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

public class PluginCall {

    /** The page's side of a call: receives each result, or the error message of a rejection. */
    public interface Listener {
        void onResult(JSObject data, String error);
    }

    private final String callbackId;
    private final String methodName;
    private final JSObject data;
    private final Listener listener;
    private boolean keepAlive;
    private boolean settled;

    public PluginCall(String callbackId, String methodName, JSObject data, Listener listener) {
        this.callbackId = callbackId;
        this.methodName = methodName;
        this.data = data;
        this.listener = listener;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getString(String name) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : null;
    }

    public String getString(String name, String defaultValue) {
        String value = getString(name);
        return value != null ? value : defaultValue;
    }

    /**
     * Any Number is truncated here (3.7 gives 3); Capacitor returns the default unless the value
     * is an Integer or Long.
     */
    public Long getLong(String name, Long defaultValue) {
        Object value = data.opt(name);
        return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : defaultValue;
    }

    public JSArray getArray(String name) {
        JSONArray value = data.optJSONArray(name);
        if (value == null) return null;
        try {
            return new JSArray(value.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    /** A saved call stays open: it may be resolved again and again. */
    public void save() {
        keepAlive = true;
    }

    /** Ends a saved call: it hands on no more results. */
    public void release(Bridge bridge) {
        keepAlive = false;
    }

    public void resolve(JSObject data) {
        settle(data, null);
    }

    public void resolve() {
        settle(new JSObject(), null);
    }

    public void reject(String message) {
        settle(null, message);
    }

    private synchronized void settle(JSObject result, String error) {
        // A promise settles once; only a saved call hands on later results.
        if (settled && !keepAlive) return;
        settled = true;
        listener.onResult(result, error);
    }
}
