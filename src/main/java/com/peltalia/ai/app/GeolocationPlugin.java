/*
 * Exposes device location to the web layer. It handles permission checks and prompts, a single
 * position fix with a cached-fix shortcut and a timeout, and repeating watches that emit
 * "position" events. Single fixes and watches both register a LocationListener with the GPS and
 * network providers through requestUpdates, and both turn each Location into the same
 * coords/timestamp object through toJSObject. Watches live in two maps keyed by watch id, guarded
 * by one lock, so that replacing or clearing a watch stops its native listener and releases its
 * saved call together. Location callbacks and the timeout are all delivered on the main looper.
 */
package com.peltalia.ai.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Geolocation plugin.
 *
 * Methods: checkPermissions / requestPermissions /
 *   getCurrentPosition / watchPosition / clearWatch
 *
 * watchPosition keeps its call saved and emits a fix at most every interval
 * ms as a "position" event until clearWatch removes the watcher by id and
 * releases its call.
 */
@CapacitorPlugin(name = "Geolocation", permissions = @Permission(alias = "location", strings = {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION}))
public class GeolocationPlugin extends Plugin {

    // Shared rejection text for the permission checks in permissionResult, getCurrentPosition and
    // watchPosition.
    private static final String PERMISSION_DENIED_MSG = "User denied location access";

    /** watchId -> native location listener registered for that watch */
    private final Map<String, LocationListener> watchers = new HashMap<>();
    /** watchId -> the saved call of that watch, released when the watch is cleared */
    private final Map<String, PluginCall> watchCalls = new HashMap<>();
    // getCurrentPosition posts its timeout here. Location callbacks are also delivered on the main
    // looper, so the timeout and the listener run on one thread and the done flag they share needs
    // no lock.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // ---------------- Permissions ----------------

    @Override
    @PluginMethod
    public void checkPermissions(final PluginCall call) {
        // Reports the current state without prompting; permissionStatus explains how the two
        // Android permissions become one status.
        call.resolve(permissionStatus());
    }

    @Override
    @PluginMethod
    public void requestPermissions(final PluginCall call) {
        // If either fine or coarse access is already granted, the call resolves at once and no
        // system prompt is shown.
        if (isLocationGranted()) { call.resolve(permissionStatus()); return; }
        // Capacitor prompts for both permissions of the "location" alias and then calls
        // permissionResult with this same call; the string must match that method's name.
        requestPermissionForAlias("location", call, "permissionResult");
    }

    // A partial grant (coarse only) counts as success here, matching isLocationGranted.
    @PermissionCallback
    private void permissionResult(final PluginCall call) {
        if (isLocationGranted()) {
            call.resolve(permissionStatus());
        } else {
            call.reject(PERMISSION_DENIED_MSG);
        }
    }

    // Either permission is enough, so coarse-only access lets getCurrentPosition and watchPosition
    // go ahead.
    private boolean isLocationGranted() {
        Context ctx = getContext();
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    // Both keys always get the same value: "granted" if fine or coarse is held, otherwise
    // "prompt". There is no "denied" value, so a user who refused also reads as "prompt".
    private JSObject permissionStatus() {
        Context ctx = getContext();
        boolean fine = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        String status = (fine || coarse) ? "granted" : "prompt";
        JSObject ret = new JSObject();
        ret.put("location", status);
        ret.put("coarseLocation", status);
        return ret;
    }

    // ---------------- Positioning ----------------

    @PluginMethod
    public void getCurrentPosition(final PluginCall call) {
        // Never prompts here; callers must obtain permission first through requestPermissions.
        if (!isLocationGranted()) { call.reject(PERMISSION_DENIED_MSG); return; }

        // A null service rejects before any listener or timeout is set up.
        final LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) { call.reject("Location services unavailable"); return; }

        // Defaults are a 10000 ms timeout and a maximumAge of 0, and a maximumAge of 0 turns off
        // the cached shortcut below.
        final long timeoutMs = call.getLong("timeout", 10000L);
        final long maxAgeMs = call.getLong("maximumAge", 0L);

        // Newest of the GPS and network last-known fixes, or null when neither has one.
        Location last = bestLastKnownLocation(lm);
        // Example: with maximumAge 60000 and a fix taken 45000 ms ago, 45000 <= 60000, so the call
        // resolves with that fix and no providers are started.
        if (last != null && maxAgeMs > 0 && (System.currentTimeMillis() - last.getTime()) <= maxAgeMs) {
            call.resolve(toJSObject(last));
            return;
        }

        // Request a fresh single fix, but never hang past timeoutMs.
        final boolean[] done = {false};
        final LocationListener listener = new LocationListener() {
            @Override public void onLocationChanged(Location location) {
                if (done[0]) return;
                done[0] = true;
                // Unregisters from both providers so that a later fix from the other provider does
                // not arrive after the call is settled.
                safeRemoveUpdates(lm, this);
                call.resolve(toJSObject(location));
            }
            @Override public void onProviderDisabled(String provider) {}
            @Override public void onProviderEnabled(String provider) {}
            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
        };

        // A minimum time of 0 asks for every fix; the listener unsubscribes itself after the first
        // one.
        if (!requestUpdates(lm, listener, 0L)) {
            // No provider available / requestLocationUpdates threw
            if (last != null) { call.resolve(toJSObject(last)); return; }
            call.reject("Location services are disabled");
            return;
        }

        // Timeout path. It stops the listener and reads the last-known fix again, which may have
        // been refreshed in the meantime, and rejects only when there is still no fix.
        mainHandler.postDelayed(() -> {
            if (done[0]) return;
            done[0] = true;
            safeRemoveUpdates(lm, listener);
            Location fallback = bestLastKnownLocation(lm);
            if (fallback != null) { call.resolve(toJSObject(fallback)); }
            else { call.reject("Location timeout"); }
        }, timeoutMs);
    }

    // Results go out as "position" events through notifyListeners, not through call.resolve; the
    // saved call only keeps the callback registered.
    @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
    public void watchPosition(final PluginCall call) {
        if (!isLocationGranted()) { call.reject(PERMISSION_DENIED_MSG); return; }

        final LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) { call.reject("Location services unavailable"); return; }

        // The "id" option wins over the callback id; reusing an id replaces the earlier watch in
        // the synchronized block below.
        String watchId = call.getString("id", call.getCallbackId());
        call.save(); // keep the call alive for repeated results

        // Clamped to at least 1000 ms: 500 becomes 1000, an absent value gives 3000, and 5000
        // stays 5000.
        final long minInterval = Math.max(call.getLong("interval", 3000L), 1000L);

        final LocationListener listener = new LocationListener() {
            @Override public void onLocationChanged(Location location) {
                JSObject result = toJSObject(location);
                // The true argument asks Capacitor to keep events that arrive while no JS listener
                // is attached until one consumes them.
                GeolocationPlugin.this.notifyListeners("position", result, true);
            }
            @Override public void onProviderDisabled(String provider) {}
            @Override public void onProviderEnabled(String provider) {}
            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
        };

        // If no provider accepted the listener, the call is rejected and the watch is not stored
        // in either map.
        if (!requestUpdates(lm, listener, minInterval)) {
            call.reject("Location services are disabled");
            return;
        }

        // One lock on the watchers map guards both maps; clearWatch and handleOnDestroy take the
        // same lock.
        synchronized (watchers) {
            // A reused id stops the older listener's updates and releases its saved call, so each
            // id has only one live watch.
            LocationListener prev = watchers.put(watchId, listener);
            if (prev != null) safeRemoveUpdates(lm, prev);
            PluginCall prevCall = watchCalls.put(watchId, call);
            if (prevCall != null) prevCall.release(bridge);
        }
    }

    @PluginMethod
    public void clearWatch(final PluginCall call) {
        // With no id, nothing is removed and the call still resolves.
        String watchId = call.getString("id");
        if (watchId != null) {
            LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            synchronized (watchers) {
                LocationListener listener = watchers.remove(watchId);
                if (listener != null && lm != null) safeRemoveUpdates(lm, listener);
                PluginCall saved = watchCalls.remove(watchId);
                if (saved != null) saved.release(bridge);
            }
        }
        // Resolves whether or not a watch with that id existed, so clearing twice is harmless.
        call.resolve();
    }

    // ---------------- Helpers ----------------

    /** Returns true if at least one provider update was registered. */
    private boolean requestUpdates(LocationManager lm, LocationListener listener, long minTimeMs) {
        boolean any = false;
        // Only enabled providers are listed, and of these only GPS and network are used; a
        // SecurityException on one provider skips that provider.
        for (String provider : lm.getProviders(true)) {
            if (LocationManager.GPS_PROVIDER.equals(provider)
                    || LocationManager.NETWORK_PROVIDER.equals(provider)) {
                try {
                    // Fixes come at most every minTimeMs (zero asks for every fix), with no minimum
                    // distance, delivered on the main looper.
                    lm.requestLocationUpdates(provider, minTimeMs, 0f, listener, Looper.getMainLooper());
                    any = true;
                } catch (SecurityException ignored) {
                }
            }
        }
        // False when neither provider is enabled or both threw; callers treat that as location
        // services being disabled.
        return any;
    }

    // Errors are swallowed so that cleanup inside callbacks and locked blocks never throws.
    private void safeRemoveUpdates(LocationManager lm, LocationListener listener) {
        try { lm.removeUpdates(listener); } catch (Exception ignored) {}
    }

    // Picks the fix with the latest getTime. GPS is checked first, and network replaces it only
    // when strictly newer, so on a tie GPS wins.
    private Location bestLastKnownLocation(LocationManager lm) {
        Location best = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                Location loc = lm.getLastKnownLocation(provider);
                if (loc != null && (best == null || loc.getTime() > best.getTime())) {
                    best = loc;
                }
            } catch (SecurityException ignored) {
            }
        }
        return best;
    }

    /**
     * Build a Position result: { coords: {latitude, longitude, accuracy,
     * altitude, altitudeAccuracy, speed, heading, ...}, timestamp }.
     */
    private JSObject toJSObject(Location location) {
        JSObject coords = new JSObject();
        coords.put("latitude", location.getLatitude());
        coords.put("longitude", location.getLongitude());
        coords.put("accuracy", location.getAccuracy());
        // Optional values become JSON null when the fix lacks them; altitudeAccuracy and the
        // compass fields are always null.
        coords.put("altitude", location.hasAltitude() ? location.getAltitude() : JSObject.NULL);
        coords.put("altitudeAccuracy", JSObject.NULL);
        coords.put("speed", location.hasSpeed() ? (double) location.getSpeed() : JSObject.NULL);
        coords.put("heading", location.hasBearing() ? (double) location.getBearing() : JSObject.NULL);
        coords.put("magneticHeading", JSObject.NULL);
        coords.put("trueHeading", JSObject.NULL);
        coords.put("headingAccuracy", JSObject.NULL);
        // course repeats heading, both taken from the bearing.
        coords.put("course", location.hasBearing() ? (double) location.getBearing() : JSObject.NULL);

        JSObject ret = new JSObject();
        ret.put("coords", coords);
        // Fix time in milliseconds since the epoch, as given by Location.getTime.
        ret.put("timestamp", location.getTime());
        return ret;
    }

    /** Clean up any active watchers when the plugin is destroyed. */
    @Override
    protected void handleOnDestroy() {
        // Stops every native watch listener and empties the listener map under the same lock as
        // watchPosition.
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            synchronized (watchers) {
                for (LocationListener listener : watchers.values()) {
                    safeRemoveUpdates(lm, listener);
                }
                watchers.clear();
            }
        }
    }
}
