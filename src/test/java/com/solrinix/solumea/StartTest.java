/*
 * Starts MainActivity under Robolectric and checks that the bridge has registered each of the
 * seven named plugins and that the web view was given the configured URL.
 */
package com.solrinix.solumea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void bridgeComesUpWithEveryPluginOnTheConfiguredUrl() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bridge bridge = activity.getBridge();
        for (String plugin : new String[] {"CallAuth", "SolumeaGoogleAuth", "SolumeaLiveKit",
                "SolumeaEnv", "CallPerm", "AudioRoute", "PushNotifications"}) {
            assertNotNull(plugin, bridge.getPlugin(plugin));
        }
        // This URL comes from the app's configuration, so a change there must be matched here.
        assertEquals("http://localhost:8080", shadowOf(bridge.getWebView()).getLastLoadedUrl());
    }
}
