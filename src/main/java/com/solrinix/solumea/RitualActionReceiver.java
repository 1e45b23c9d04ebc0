/*
 * Receives the broadcast from a ritual notification's action button, cancels that notification,
 * and forwards the button's action and token as JSON to the server on a worker thread. The server
 * root is read from the SharedPreferences and key that CallAuthPlugin names; if none is stored,
 * the action is only logged and dropped. goAsync keeps the broadcast alive until the worker calls
 * finish, so the request is not cut off when onReceive returns.
 */
package com.solrinix.solumea;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Handles the notification-shade action buttons ("+30 min" / "Not today") on
 * ritual invitation notifications without launching MainActivity.
 *
 * The action and its token are posted to the mirrored base URL
 * (POST /rituals/push-action). "start" is handled by the notification's
 * content intent (opens the app), never by this receiver.
 */
public class RitualActionReceiver extends BroadcastReceiver {

    private static final String TAG = "RitualAction";

    /**
     * SolumeaMessagingService fills these three extras when it builds each button's PendingIntent,
     * so both sides must keep using these constants.
     */
    public static final String EXTRA_ACTION = "ritual_action";
    public static final String EXTRA_TOKEN = "ritual_token";
    public static final String EXTRA_NOTIF_ID = "ritual_notif_id";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getStringExtra(EXTRA_ACTION);
        final String token = intent.getStringExtra(EXTRA_TOKEN);
        // 0 is the fallback for a missing extra, and the cancel below is skipped for it.
        final int notifId = intent.getIntExtra(EXTRA_NOTIF_ID, 0);

        // Dismiss the notification immediately.
        if (notifId != 0) {
            NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(notifId);
        }

        // This check comes after the cancel, so the notification disappears even when the intent
        // carries no action or token.
        if (action == null || action.isEmpty() || token == null || token.isEmpty()) return;

        final Context appCtx = context.getApplicationContext();
        // The PendingResult must be finished exactly once; the finally block below does so even if
        // post throws.
        final PendingResult pending = goAsync(); // widen the work window past onReceive()
        new Thread(
            () -> {
                try {
                    post(appCtx, action, token);
                } finally {
                    pending.finish();
                }
            },
            "ritual-action"
        ).start();
    }

    /**
     * Runs on the worker thread; every failure is caught and logged, so nothing escapes to the
     * thread.
     */
    private static void post(Context ctx, String action, String token) {
        SharedPreferences prefs =
            ctx.getSharedPreferences(CallAuthPlugin.PREFS, Context.MODE_PRIVATE);
        String baseUrl = prefs.getString(CallAuthPlugin.KEY_BASE, "");
        if (baseUrl == null || baseUrl.isEmpty()) {
            // No base URL mirrored yet: drop the action.
            Log.w(TAG, "no mirrored base url; dropping ritual action " + action);
            return;
        }
        HttpURLConnection conn = null;
        try {
            conn =
                (HttpURLConnection) new URL(baseUrl + "/rituals/push-action").openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            JSONObject body = new JSONObject();
            body.put("token", token);
            body.put("action", action);
            // For example the body becomes {"token":"abc","action":"postpone"} encoded as UTF-8.
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(payload);
            }
            // getResponseCode completes the exchange and reads the status; the status is only
            // logged and nothing is retried.
            Log.i(TAG, "ritual action '" + action + "' POST -> " + conn.getResponseCode());
        } catch (Exception e) {
            Log.w(TAG, "ritual action failed: " + e.getMessage());
        } finally {
            // Runs on success and on failure, releasing the connection either way.
            if (conn != null) conn.disconnect();
        }
    }
}
