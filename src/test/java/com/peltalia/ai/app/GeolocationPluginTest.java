/*
 * Tests the Geolocation plugin with Robolectric's shadow location manager: GPS is enabled before
 * each test, fixes are pushed with simulateLocation and delivered by idling the main looper, and
 * timeouts are reached by moving the looper's clock forward. It covers the permission flow,
 * one-shot positions with their fallback to the last known fix, and watches that stop on
 * clearWatch or when the activity is destroyed.
 */
package com.peltalia.ai.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

public class GeolocationPluginTest extends BridgeTest {

    private ShadowLocationManager locations;

    @Before
    public void enableGps() {
        locations = shadowOf(activity.getSystemService(LocationManager.class));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private void grantLocation() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Stamps the fix with the current wall-clock and elapsed-realtime times, so it carries current
     * times rather than zero.
     */
    private static Location fix(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(121.47);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private static double latitude(Answer answer) throws JSONException {
        return answer.resolved().getJSONObject("coords").getDouble("latitude");
    }

    @Test
    public void permissionsAreCheckedAndSettledByTheAnswer() throws Exception {
        assertEquals("prompt", call("Geolocation", "checkPermissions", "{}").resolved().getString("location"));

        Answer refused = call("Geolocation", "requestPermissions", "{}");
        answerPermissionRequest(false);
        // Unlike checkPermissions, a refused request rejects with this text.
        assertEquals("User denied location access", refused.rejected());

        Answer granted = call("Geolocation", "requestPermissions", "{}");
        answerPermissionRequest(true);
        // answerPermissionRequest grants everything that was asked, so the coarse alias comes back
        // granted too.
        assertEquals("granted", granted.resolved().getString("coarseLocation"));
        assertEquals("granted", call("Geolocation", "checkPermissions", "{}").resolved().getString("location"));
    }

    @Test
    public void getCurrentPositionTakesAFreshFixOrFallsBackAfterTheTimeout() throws Exception {
        // Without the permission the call rejects at once.
        assertEquals("User denied location access", call("Geolocation", "getCurrentPosition", "{}").rejected());
        grantLocation();

        Answer fresh = call("Geolocation", "getCurrentPosition", "{}");
        // With no timeout given, the call stays open until the fix below arrives.
        assertTrue(fresh.pending());
        locations.simulateLocation(fix(31.23));
        // The update is delivered on the main looper, so nothing reaches the plugin until the
        // looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(31.23, latitude(fresh), 1e-9);

        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(30.5));
        Answer fallback = call("Geolocation", "getCurrentPosition", "{\"timeout\":2000}");
        // With timeout 2000 and a last known fix, nothing arrives at 1999 ms; the next millisecond
        // reaches the timeout, and the call resolves with the stored 30.5 fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertTrue(fallback.pending());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(30.5, latitude(fallback), 1e-9);

        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        Answer timedOut = call("Geolocation", "getCurrentPosition", "{\"timeout\":2000}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // With no last known fix, the same timeout rejects instead.
        assertEquals("Location timeout", timedOut.rejected());
    }

    @Test
    public void watchPositionSendsEventsUntilClearedOrDestroyed() throws Exception {
        grantLocation();
        Answer listener = call("Geolocation", "addListener", "{\"eventName\":\"position\"}");
        // watchPosition keeps its call open, and fixes go to the position listener instead.
        assertTrue(call("Geolocation", "watchPosition", "{\"id\":\"w1\"}").pending());
        assertEquals(3000, locations.getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());

        locations.simulateLocation(fix(22.54));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(22.54, latitude(listener), 1e-9);
        // Moves the clock forward a full interval before the next fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        locations.simulateLocation(fix(22.55));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(22.55, latitude(listener), 1e-9);

        call("Geolocation", "clearWatch", "{\"id\":\"w1\"}").resolved();
        locations.simulateLocation(fix(22.56));
        shadowOf(Looper.getMainLooper()).idle();
        // After clearWatch the fix reaches no listener.
        assertTrue(listener.pending());

        call("Geolocation", "watchPosition", "{\"id\":\"w2\"}");
        // Destroying the activity while watch w2 is still active must stop its updates too.
        controller.pause().stop().destroy();
        locations.simulateLocation(fix(22.57));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(listener.pending());
    }
}
