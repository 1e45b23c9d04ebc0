/*
 * Capacitor plugin through which the JavaScript side stores the server base URL, the bearer token
 * and this device's push token in a private SharedPreferences file, and CallDismissClient reads
 * the same keys when it posts a call dismiss. clear removes only the bearer token, and that alone
 * makes the dismiss skip, since it needs both a base URL and a token.
 */
package com.solrinix.solumea;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "CallAuth")
public class CallAuthPlugin extends Plugin {
    static final String PREFS = "solumea_call_auth";
    static final String KEY_BASE = "base_url";
    static final String KEY_TOKEN = "auth_token";
    // Push token for this device; sent as source_token with the native
    // dismiss POST.
    static final String KEY_PUSH = "push_token";

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @PluginMethod
    public void setAuth(PluginCall call) {
        // Missing values are stored as empty strings, which CallDismissClient treats as having no
        // credential.
        String baseUrl = call.getString("baseUrl", "");
        String token = call.getString("token", "");
        prefs().edit().putString(KEY_BASE, baseUrl).putString(KEY_TOKEN, token).apply();
        call.resolve();
    }

    /** Store the current push token so the native dismiss POST can send it. */
    @PluginMethod
    public void setPushToken(PluginCall call) {
        String token = call.getString("pushToken", "");
        prefs().edit().putString(KEY_PUSH, token).apply();
        call.resolve();
    }

    @PluginMethod
    public void clear(PluginCall call) {
        prefs().edit().remove(KEY_TOKEN).apply();
        call.resolve();
    }
}
