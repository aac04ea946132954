/*
 * Builds and resumes a fresh MainActivity before each test, sends calls into its bridge under
 * numbered callback ids, and queues every answer for the test to read in order. Permission prompts
 * are settled by replaying the system's result into the activity, which hands it to the bridge and
 * then to the waiting plugin.
 */
package com.peltalia.ai.app;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Starts MainActivity and calls its bridge as the page does. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTest {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    private int callbackIds;

    @Before
    public void startMainActivity() {
        // setup takes the activity through create, start and resume, so the bridge and its plugins
        // exist before any call.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Returns once the bridge has taken the call; a method that answers later leaves the Answer
     * empty until then.
     */
    protected Answer call(String plugin, String method, String options) throws JSONException {
        Answer answer = new Answer();
        activity.getBridge().callPluginMethod(plugin,
            new PluginCall("cb" + ++callbackIds, method, new JSObject(options), answer));
        return answer;
    }

    /** Answers the activity's last permission request as the system does, all granted or all refused. */
    protected void answerPermissionRequest(boolean granted) {
        // Needs a prompt to have been raised, and only the latest one is answered.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Grants before dispatching, because plugins check the permission again with
        // checkSelfPermission when the answer arrives.
        if (granted) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent answer = new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // The who string marks a requestPermissions result, so the activity passes it on to
        // onRequestPermissionsResult.
        shadowOf(activity).internalCallDispatchActivityResult(
            "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
    }

    /** What the page receives for one call: results, or the message of a rejection. */
    protected static final class Answer implements PluginCall.Listener {
        /**
         * Holds answers in arrival order: a JSObject for each resolve and the error text for each
         * reject; a listener call can add many.
         */
        private final BlockingQueue<Object> received = new LinkedBlockingQueue<>();

        @Override
        public void onResult(JSObject data, String error) {
            received.add(error != null ? error : data);
        }

        private Object next() {
            try {
                // Waits up to five seconds because a plugin may answer from another thread; poll
                // gives null on timeout, which fails the test.
                Object value = received.poll(5, TimeUnit.SECONDS);
                if (value == null) fail("no answer");
                return value;
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }

        JSObject resolved() {
            Object value = next();
            assertTrue("rejected: " + value, value instanceof JSObject);
            return (JSObject) value;
        }

        String rejected() {
            Object value = next();
            assertTrue("resolved: " + value, value instanceof String);
            return (String) value;
        }

        /**
         * Only says that nothing has arrived yet; it neither waits nor consumes an answer.
         */
        boolean pending() {
            return received.isEmpty();
        }
    }
}
