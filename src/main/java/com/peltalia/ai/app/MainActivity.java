/*
 * Registers the app's seven plugins and then lets the Capacitor bridge activity start.
 */
package com.peltalia.ai.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(AlipayPayPlugin.class);
        registerPlugin(ContactsCleanerPlugin.class);
        registerPlugin(DeviceIdPlugin.class);
        registerPlugin(GeolocationPlugin.class);
        registerPlugin(LaunchAppPlugin.class);
        registerPlugin(WXAuthPlugin.class);
        registerPlugin(WXPayPlugin.class);
        // This call comes after the registrations because the bridge created here only loads the
        // plugins registered before it.
        super.onCreate(savedInstanceState);
    }
}
