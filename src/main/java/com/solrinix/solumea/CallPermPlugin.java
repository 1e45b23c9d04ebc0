package com.solrinix.solumea;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * CallPerm — Capacitor plugin that reports + recovers the
 * SYSTEM_ALERT_WINDOW ("display over other apps") special access used by the
 * overlay direct-launch incoming-call path.
 */
@CapacitorPlugin(name = "CallPerm")
public class CallPermPlugin extends Plugin {

    /**
     * Returns whether the overlay permission is currently granted.
     */
    @PluginMethod
    public void getStatus(PluginCall call) {
        JSObject r = new JSObject();
        boolean granted = Settings.canDrawOverlays(getContext());
        r.put("kind", "overlay");
        // needed is always true. granted reflects the moment of the call and can change while the
        // user is in settings, so query it again after returning.
        r.put("needed", true);
        r.put("granted", granted);
        call.resolve(r);
    }

    /**
     * Open the system screen that toggles overlay permission for THIS app.
     * Deep-links via {@code ACTION_MANAGE_OVERLAY_PERMISSION} + app URI so the
     * user lands on the per-app toggle.
     */
    @PluginMethod
    public void openSettings(PluginCall call) {
        Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
            .setData(Uri.parse("package:" + getContext().getPackageName()));
        try {
            // Resolves once the screen opens, not when the user toggles the switch, so a resolved
            // call says nothing about the grant.
            getActivity().startActivity(i);
        } catch (Exception e) {
            // Reached for example when no activity handles the intent or there is no current
            // activity.
            call.reject("could not open incoming-call-screen settings");
            return;
        }
        call.resolve();
    }
}
