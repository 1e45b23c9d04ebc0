/*
 * Drives the app's Capacitor plugins from the web side in Robolectric tests, each against a
 * freshly set-up MainActivity, and checks what each call leaves behind beyond its answer:
 * SharedPreferences, the bridge WebView's JavaScript interface and loaded URL, started intents and
 * AudioManager state. Calls go through WebLayer, which runs the main looper until the answer
 * arrives; data() then demands success and unwraps the payload. Tests that replace the activity
 * first keep the old instance and wait until the controller holds another before reading the
 * loaded URL, so that URL comes from the new activity's WebView.
 */
package com.solrinix.solumea;

import static com.solrinix.solumea.WebLayer.options;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.getcapacitor.JSObject;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class WebPluginsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private WebLayer web;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume, so the bridge and its
        // WebView exist before the WebLayer constructor reads them.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        web = new WebLayer(controller.get());
    }

    private static JSObject data(JSObject answer) {
        // The failed answer's whole JSON is the assertion message, so a rejection shows its error
        // message and code in the test failure.
        assertTrue(answer.toString(), answer.getBool("success"));
        return answer.getJSObject("data");
    }

    private String loadedUrl() {
        // It asks controller.get() on each call, so after a restart it reads the WebView of
        // whichever activity the controller now holds.
        return shadowOf(controller.get().getBridge().getWebView()).getLastLoadedUrl();
    }

    @Test
    public void callAuthStoresTheCredentialsAndClearDropsOnlyTheToken() {
        data(web.call("CallAuth", "setAuth", options("baseUrl", "http://localhost:1", "token", "t1")));
        data(web.call("CallAuth", "setPushToken", options("pushToken", "p1")));
        SharedPreferences prefs = app.getSharedPreferences(CallAuthPlugin.PREFS, Context.MODE_PRIVATE);
        assertEquals("http://localhost:1", prefs.getString("base_url", null));
        assertEquals("t1", prefs.getString("auth_token", null));
        assertEquals("p1", prefs.getString("push_token", null));

        // clear removes only auth_token; base_url and push_token must still read back the values
        // set above.
        data(web.call("CallAuth", "clear"));
        assertFalse(prefs.contains("auth_token"));
        assertEquals("http://localhost:1", prefs.getString("base_url", null));
        assertEquals("p1", prefs.getString("push_token", null));
    }

    @Test
    public void solumeaEnvReportsSetsClearsAndAppliesTheServerUrl() throws Exception {
        // With no override saved, get has no url key, only the built-in defaultUrl.
        JSObject got = data(web.call("SolumeaEnv", "get"));
        assertFalse(got.has("url"));
        assertEquals("http://localhost:8080", got.getString("defaultUrl"));

        // The value is sent with spaces around it and must read back trimmed.
        data(web.call("SolumeaEnv", "set", options("url", " http://localhost:9001 ")));
        assertEquals("http://localhost:9001", data(web.call("SolumeaEnv", "get")).getString("url"));
        // The object registered under SolumeaEnvInfo is only known here as Object, so its getters
        // are called by reflection; they already show the new override.
        Object info = shadowOf(controller.get().getBridge().getWebView()).getJavascriptInterface("SolumeaEnvInfo");
        assertEquals("http://localhost:9001", info.getClass().getMethod("getUrl").invoke(info));
        assertEquals("http://localhost:8080", info.getClass().getMethod("getDefaultUrl").invoke(info));
        // set alone does not reload: the WebView still holds the default URL it was started with.
        assertEquals("http://localhost:8080", loadedUrl());

        // An empty url clears the override: get drops the key, while the JavaScript interface
        // reports an empty string.
        data(web.call("SolumeaEnv", "set", options("url", "")));
        assertFalse(data(web.call("SolumeaEnv", "get")).has("url"));
        assertEquals("", info.getClass().getMethod("getUrl").invoke(info));

        MainActivity before = controller.get();
        // apply brings up a new activity that loads the given URL; await polls the main looper
        // until the controller holds that new instance, failing after ten seconds.
        data(web.call("SolumeaEnv", "apply", options("url", "http://localhost:9002")));
        WebLayer.await(() -> controller.get() != before);
        assertEquals("http://localhost:9002", loadedUrl());
    }

    @Test
    public void envNavigationSavesAndRestartsAndIsNotLoaded() {
        MainActivity before = controller.get();
        WebView webView = before.getBridge().getWebView();
        // A host that the app's config does not name is not taken.
        assertTrue(shadowOf(webView).getWebViewClient()
                .shouldOverrideUrlLoading(webView, "solumea://env?set=http://elsewhere.example"));
        assertNull(SolumeaEnvPlugin.getOverride(app));
        assertTrue(shadowOf(webView).getWebViewClient()
                .shouldOverrideUrlLoading(webView, "solumea://env?set=http://localhost:9003"));
        WebLayer.await(() -> controller.get() != before);
        assertEquals("http://localhost:9003", loadedUrl());
        assertEquals("http://localhost:9003", SolumeaEnvPlugin.getOverride(app));
    }

    @Test
    public void callPermReportsTheGrantAndOpensTheOverlaySettings() {
        // ShadowSettings decides what Settings.canDrawOverlays reports, so the status follows this
        // flag.
        ShadowSettings.setCanDrawOverlays(false);
        JSObject status = data(web.call("CallPerm", "getStatus"));
        assertEquals("overlay", status.getString("kind"));
        assertTrue(status.getBool("needed"));
        assertFalse(status.getBool("granted"));
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(data(web.call("CallPerm", "getStatus")).getBool("granted"));

        // No settings screen on this device: the call rejects.
        shadowOf(app).checkActivities(true);
        assertFalse(web.call("CallPerm", "openSettings").getBool("success"));

        Intent settings = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                .setData(android.net.Uri.parse("package:com.solrinix.solumea"));
        ResolveInfo screen = new ResolveInfo();
        screen.activityInfo = new ActivityInfo();
        screen.activityInfo.packageName = "com.android.settings";
        screen.activityInfo.name = "OverlaySettings";
        // A screen registered for exactly this action and package URI lets the same call resolve;
        // the started intent must carry both.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(settings, screen);
        data(web.call("CallPerm", "openSettings"));
        Intent opened = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.getAction());
        assertEquals("package:com.solrinix.solumea", opened.getDataString());
    }

    @Test
    public void audioRouteForcesAndKeepsTheSpeakerThenClearsTheRoute() {
        AudioManager am = app.getSystemService(AudioManager.class);
        AudioDeviceInfo earpiece = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build();
        AudioDeviceInfo speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        // The shadow offers an earpiece and a speaker as communication devices, so the plugin has
        // a speaker to pick.
        shadowOf(am).setAvailableCommunicationDevices(Arrays.asList(earpiece, speaker));

        JSObject on = data(web.call("AudioRoute", "setSpeaker", options("enabled", true)));
        assertTrue(on.getBool("applied"));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertEquals(speaker, am.getCommunicationDevice());
        assertTrue(shadowOf(am).getLastAudioFocusRequest() != null);

        am.setCommunicationDevice(earpiece); // the route drifts; the plugin puts it back
        // Idling for two seconds runs the delayed work due on the main looper; by then the route
        // must be the speaker again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(speaker, am.getCommunicationDevice());

        // Turning it off reports requested false, clears the communication device, returns the
        // mode to normal and abandons focus.
        JSObject off = data(web.call("AudioRoute", "setSpeaker", options("enabled", false)));
        assertFalse(off.getBool("requested"));
        assertNull(am.getCommunicationDevice());
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertTrue(shadowOf(am).getLastAbandonedAudioFocusRequest() != null);
        am.setCommunicationDevice(earpiece);
        // After the same two seconds the earpiece is still selected, so with the speaker off the
        // route is no longer restored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(earpiece, am.getCommunicationDevice());
    }
}
