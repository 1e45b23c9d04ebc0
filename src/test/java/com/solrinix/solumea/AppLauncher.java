package com.solrinix.solumea;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start under Robolectric, its host here (the README's start command runs it): creates
 * and resumes MainActivity, and prints the app's log and the URL that the web view is given.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        // Run as a debug build, as an install from the IDE would be: Capacitor logs in those only.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("MainActivity " + activity.getLifecycle().getCurrentState()
                + ", web view given " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
    }
}
