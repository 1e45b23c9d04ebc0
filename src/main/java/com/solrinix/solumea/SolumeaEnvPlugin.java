package com.solrinix.solumea;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.getcapacitor.CapConfig;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Remote-server chooser.
 *
 * Persists the override in SharedPreferences("SolumeaEnv") under
 * "serverUrl"; MainActivity applies it at startup by replacing the
 * CapConfig server URL, and recreate() restarts the activity to pick it up.
 *
 * API (JS bridge Capacitor.Plugins.SolumeaEnv):
 *   get()               -> { url?: string, defaultUrl?: string }
 *   set({url})          -> persist only; applies on next launch ("" = clear)
 *   apply({url})        -> persist + recreate() now (switch immediately)
 *
 * Also handles solumea://env?set=<url> loads: persist + restart, for a
 * server that the app's config names (see isConfiguredServer).
 */
@CapacitorPlugin(name = "SolumeaEnv")
public class SolumeaEnvPlugin extends Plugin {

    private static final String PREFS = "SolumeaEnv";
    private static final String KEY_URL = "serverUrl";

    /** Called by MainActivity before super.onCreate(). */
    static String getOverride(Context ctx) {
        String v = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_URL, null);
        return (v == null || v.trim().isEmpty()) ? null : v.trim();
    }

    @Override
    public void load() {
        // Expose a native, bundle-independent readback of the URLs to the web view.
        getBridge().getWebView().addJavascriptInterface(new EnvInfo(getContext()), "SolumeaEnvInfo");
    }

    /** Native, bundle-independent override readback. */
    private static class EnvInfo {
        private final Context ctx;

        EnvInfo(Context ctx) {
            this.ctx = ctx.getApplicationContext();
        }

        @JavascriptInterface
        public String getUrl() {
            String u = SolumeaEnvPlugin.getOverride(ctx);
            return u != null ? u : "";
        }

        @JavascriptInterface
        public String getDefaultUrl() {
            String d = CapConfig.loadDefault(ctx).getServerUrl();
            return d != null ? d : "";
        }
    }

    @PluginMethod
    public void get(PluginCall call) {
        JSObject out = new JSObject();
        String u = getOverride(getContext());
        if (u != null) out.put("url", u);
        String d = CapConfig.loadDefault(getContext()).getServerUrl();
        if (d != null) out.put("defaultUrl", d);
        call.resolve(out);
    }

    @PluginMethod
    public void set(PluginCall call) {
        persist(call.getString("url"));
        call.resolve();
    }

    @PluginMethod
    public void apply(PluginCall call) {
        persist(call.getString("url"));
        call.resolve();
        Activity a = getActivity();
        if (a != null) {
            a.runOnUiThread(a::recreate);
        }
    }

    private void persist(String url) {
        persist(getContext(), url);
    }

    static void persist(Context ctx, String url) {
        SharedPreferences.Editor ed =
                ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        if (url == null || url.trim().isEmpty()) {
            ed.remove(KEY_URL);
        } else {
            ed.putString(KEY_URL, url.trim());
        }
        ed.apply();
    }

    /**
     * solumea://env?set=<url>: persist the override and restart, so the
     * wrapper opens on the given host. Any page can navigate here, so a
     * host that the app's config does not name is dropped.
     */
    @Override
    public Boolean shouldOverrideLoad(Uri uri) {
        if (uri == null || !"solumea".equals(uri.getScheme())
                || !"env".equals(uri.getHost())) {
            return null; // not ours — default handling
        }
        String set = uri.getQueryParameter("set");
        if (set != null && !isConfiguredServer(set.trim())) return true; // handled, not taken
        if (set != null) persist(getContext(), set.trim());
        Activity a = getActivity();
        if (a != null) {
            a.runOnUiThread(a::recreate);
        }
        return true; // handled — bridge must not navigate to it
    }

    /** "" (clear), or an http(s) URL on the default server's host or a host that allowNavigation lists. */
    private boolean isConfiguredServer(String url) {
        if (url.isEmpty()) return true;
        try {
            // java.net.URI refuses what a browser would read as another host (a backslash, say).
            URI u = new URI(url);
            String host = u.getHost();
            String d = CapConfig.loadDefault(getContext()).getServerUrl();
            return ("http".equals(u.getScheme()) || "https".equals(u.getScheme())) && host != null
                    && ((d != null && host.equalsIgnoreCase(new URI(d).getHost()))
                            || getBridge().getAppAllowNavigationMask().matches(host));
        } catch (URISyntaxException e) {
            return false;
        }
    }

}
