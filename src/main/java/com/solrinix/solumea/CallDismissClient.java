package com.solrinix.solumea;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Native (Java) cross-device dismiss client.
 *
 * <p>Posts the {@code checkup_id} of an actioned check-in call to the server's
 * dismiss endpoint, using the credentials stored by {@link CallAuthPlugin}.</p>
 *
 * <pre>
 *   POST /push-notification/dismiss
 *   Authorization: Bearer &lt;auth_token&gt;
 *   Content-Type:  application/json
 *   { "checkup_id": "...",
 *     "source_token": "&lt;this-device push token&gt;" }   // optional
 * </pre>
 */
final class CallDismissClient {

    private static final String TAG = "CallDismiss";

    private CallDismissClient() {}

    /**
     * Synchronous POST to /push-notification/dismiss. MUST be called on a
     * background (worker) thread — this opens a network connection.
     * Exceptions are caught and logged.
     *
     * @param context    any context (used to read the CallAuth shared prefs).
     * @param checkupId  the checkup id; if null/empty the call is a no-op.
     */
    static void dismiss(Context context, String checkupId) {
        // Returns before reading prefs or opening any connection.
        if (checkupId == null || checkupId.isEmpty()) return;

        SharedPreferences prefs = context
            .getSharedPreferences(CallAuthPlugin.PREFS, Context.MODE_PRIVATE);
        String baseUrl = prefs.getString(CallAuthPlugin.KEY_BASE, "");
        String token   = prefs.getString(CallAuthPlugin.KEY_TOKEN, "");
        String source  = prefs.getString(CallAuthPlugin.KEY_PUSH, "");

        // Base URL and token are both required. The push token is optional and is left out of the
        // body when empty.
        if (baseUrl.isEmpty() || token.isEmpty()) {
            // No stored credential — can't auth.
            Log.w(TAG, "no creds; skipping cross-device dismiss");
            return;
        }

        HttpURLConnection conn = null;
        try {
            // baseUrl is concatenated as is, so a stored base ending in "/" produces a double
            // slash before the path.
            URL url = new URL(baseUrl + "/push-notification/dismiss");
            conn = (HttpURLConnection) url.openConnection();
            // With 8 s to connect and 8 s per read, the worker thread blocks for a bounded time on
            // a silent server.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setDoOutput(true);

            JSONObject body = new JSONObject();
            body.put("checkup_id", checkupId);
            if (!source.isEmpty()) {
                body.put("source_token", source);
            }

            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(payload);
            }

            // Reading the status sends the request. The code is only logged; it is never retried
            // or returned to the caller.
            int code = conn.getResponseCode();
            Log.i(TAG, "dismiss POST -> " + code);
        } catch (Exception e) {
            Log.w(TAG, "dismiss failed: " + e.getMessage());
        } finally {
            // Runs on both success and failure.
            if (conn != null) conn.disconnect();
        }
    }
}
