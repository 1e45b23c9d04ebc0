package com.solrinix.solumea;

import android.os.Bundle;
import android.util.Log;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;

import java.lang.reflect.Field;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register the native plugins before the web view loads.
        registerPlugin(CallAuthPlugin.class);
        registerPlugin(GoogleAuthPlugin.class);
        registerPlugin(SolumeaLiveKitPlugin.class);
        registerPlugin(SolumeaEnvPlugin.class);
        registerPlugin(CallPermPlugin.class);
        registerPlugin(AudioRoutePlugin.class);

        // Apply the server URL override saved by SolumeaEnv, if any, by
        // replacing serverUrl in the default CapConfig via reflection.
        String override = SolumeaEnvPlugin.getOverride(this);
        if (override != null) {
            try {
                CapConfig config = CapConfig.loadDefault(this);
                Field f = CapConfig.class.getDeclaredField("serverUrl");
                f.setAccessible(true);
                f.set(config, override);
                this.config = config;
            } catch (Exception e) {
                Log.e("SolumeaEnv", "server URL override failed, using default", e);
            }
        }

        super.onCreate(savedInstanceState);
    }
}
