/*
 * Checks MainActivity's plugin wiring and two small plugins: calls to unknown plugins or methods
 * are rejected, DeviceId reads ANDROID_ID and trims its device description, and LaunchApp opens a
 * scheme only when some app resolves it.
 */
package com.peltalia.ai.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

public class MainActivityTest extends BridgeTest {

    @Test
    public void startsUnderItsManifestAndRejectsWhatNoPluginOffers() throws Exception {
        // The package name comes from the manifest the test runs under.
        assertEquals("com.peltalia.ai.app", activity.getPackageName());
        assertTrue(call("DeviceId", "fly", "{}").rejected().contains("not implemented"));
        // getActivity is public on every plugin, but it takes no call and is not a plugin method,
        // so the bridge refuses it like an unknown one.
        assertTrue(call("DeviceId", "getActivity", "{}").rejected().contains("not implemented"));
        // Camera is never registered in MainActivity.
        assertTrue(call("Camera", "getPhoto", "{}").rejected().contains("not implemented"));
    }

    @Test
    public void deviceIdReadsAndroidIdAndDescribesTheDevice() throws Exception {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("9774d56d682e549c", call("DeviceId", "getAndroidId", "{}").resolved().getString("androidId"));

        ShadowBuild.setManufacturer(" Xiaomi ");
        ShadowBuild.setBrand("Redmi");
        ShadowBuild.setModel("M2012K11AC");
        // The first market name equals the model, so the next key gives it.
        ShadowSystemProperties.override("ro.product.marketname", "m2012k11ac");
        ShadowSystemProperties.override("ro.config.marketing_name", " Redmi K40 ");
        JSObject info = call("DeviceId", "getDeviceInfo", "{}").resolved();
        // The manufacturer and the market name come back trimmed.
        assertEquals("Xiaomi", info.getString("manufacturer"));
        assertEquals("Redmi", info.getString("brand"));
        assertEquals(Build.MODEL, info.getString("model"));
        assertEquals("Redmi K40", info.getString("marketName"));
    }

    @Test
    public void launchAppOpensSchemesThatAnAppHandles() throws Exception {
        // With activity checking on, starting an intent that nothing resolves throws
        // ActivityNotFoundException instead of being recorded.
        shadowOf(activity.getApplication()).checkActivities(true);
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "com.eg.android.AlipayGphone";
        handler.activityInfo.name = "SchemeActivity";
        Uri scheme = Uri.parse("alipays://platformapi/startapp");
        // Only a VIEW intent for exactly this URI resolves to the handler above.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, scheme), handler);

        assertTrue(call("LaunchApp", "launchScheme", "{\"url\":\"" + scheme + "\"}").resolved().getBoolean("completed"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(scheme, started.getData());

        // A scheme that no app handles resolves with completed false rather than rejecting.
        assertFalse(call("LaunchApp", "launchScheme", "{\"url\":\"nobody://x\"}").resolved().getBoolean("completed"));
        assertEquals("缺少 url 参数", call("LaunchApp", "launchScheme", "{}").rejected());
    }
}
