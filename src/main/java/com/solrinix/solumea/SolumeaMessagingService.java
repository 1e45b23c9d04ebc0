/*
 * Intercepts incoming Firebase data messages ahead of the Capacitor push plugin and dispatches on
 * the "type" entry, and for checkups also on "mode". Matched messages return early, so only
 * unmatched ones reach the base plugin. Ritual invitations are built locally: the tap and the
 * Start button share one activity PendingIntent, while the other two buttons carry broadcasts to
 * RitualActionReceiver. Every PendingIntent request code is derived from the notification id plus
 * a button slot, so each button keeps its own extras.
 */
package com.solrinix.solumea;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Routes push messages:
 *  - checkup + mode 'voice' → foreground-service ring path.
 *  - ritual                 → local invitation notification with the two
 *    action buttons wired to {@link RitualActionReceiver}.
 *  - dismiss                → stop the ringing call and clear its notifications.
 *  - everything else        → the base plugin.
 */
public class SolumeaMessagingService extends MessagingService {

    /**
     * Of these two, only the id is used in this class, when a dismiss message cancels the call
     * notification.
     */
    public static final String CALL_CHANNEL_ID = "checkup_call_v2";
    public static final int CALL_NOTIFICATION_ID = 4711;

    // Two channels: morning invitation at importance HIGH, night invitation
    // at importance DEFAULT without sound.
    private static final String RITUAL_MORNING_CHANNEL = "ritual_morning_v1";
    private static final String RITUAL_NIGHT_CHANNEL = "ritual_night_v1";
    /**
     * One id per session type lets a morning and a night invitation be shown together, while a new
     * invitation of the same type replaces the old one.
     */
    private static final int RITUAL_MORNING_NOTIF_ID = 4712;
    private static final int RITUAL_NIGHT_NOTIF_ID = 4713;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // A checkup with any other mode, or none, falls through the later checks and ends at
        // super.
        if (data != null && "checkup".equals(data.get("type")) && "voice".equals(data.get("mode"))) {
            startCallService(data);
            // Not passed to super: the native call flow handles it.
            return;
        }
        if (data != null && "ritual".equals(data.get("type"))) {
            showRitualInvite(data);
            return;
        }
        if (data != null && "dismiss".equals(data.get("type"))) {
            // setPackage limits the broadcast to this app's own receivers.
            sendBroadcast(new Intent(CallForegroundService.ACTION_DISMISS).setPackage(getPackageName()));
            // Also cancel the notifications and stop the ringer directly.
            NotificationManager nm =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(CALL_NOTIFICATION_ID);
                nm.cancel(CallForegroundService.FG_NOTIF_ID);
            }
            CallRinger.stop();
            return;
        }
        super.onMessageReceived(remoteMessage);
    }

    private void showRitualInvite(Map<String, String> data) {
        // Any value other than "night", including null, is treated as a morning invitation.
        String sessionType = data.get("session_type"); // "morning" | "night"
        boolean night = "night".equals(sessionType);

        String title = data.get("title");
        if (title == null || title.isEmpty()) title = "Solumea";
        String body = data.get("body");
        if (body == null || body.isEmpty()) {
            body = night
                ? "Ready to close the day together? 🌙"
                : "Good morning ☀️ Ready to set up your day together?";
        }
        String token = data.get("action_token");
        // A missing token becomes "", which RitualActionReceiver ignores, so the buttons then only
        // clear the notification.
        if (token == null) token = "";

        int notifId = night ? RITUAL_NIGHT_NOTIF_ID : RITUAL_MORNING_NOTIF_ID;
        NotificationManager nm =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a NotificationManager the invitation is dropped without any log.
        if (nm == null) return;
        // On API 26+ the channel must exist before notify, or the notification is not shown.
        ensureRitualChannels(nm);

        // Tap opens the app with a solumea://ritual deep link.
        Uri ritualUri =
            new Uri.Builder()
                .scheme("solumea")
                .authority("ritual")
                .appendQueryParameter("session_type", sessionType == null ? "" : sessionType)
                .appendQueryParameter("avatar_id", data.getOrDefault("avatar_id", ""))
                .appendQueryParameter("checkup_id", data.getOrDefault("checkup_id", ""))
                .appendQueryParameter("note", data.getOrDefault("note", ""))
                .build();
        Intent open =
            new Intent(this, MainActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .setData(ritualUri)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code is notifId * 10, e.g. 47120 for morning and 47130 for night; the buttons
        // use 47121/47122 and 47131/47132.
        PendingIntent contentPi =
            PendingIntent.getActivity(
                this,
                notifId * 10,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

        // The channel decides sound and importance on API 26+; setPriority only takes effect on
        // older versions.
        NotificationCompat.Builder nb =
            new NotificationCompat.Builder(
                this,
                night ? RITUAL_NIGHT_CHANNEL : RITUAL_MORNING_CHANNEL
            )
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(contentPi)
                .setAutoCancel(true)
                .setPriority(
                    night
                        ? NotificationCompat.PRIORITY_DEFAULT
                        : NotificationCompat.PRIORITY_HIGH
                )
                // "start" has no receiver action — it reuses the content intent.
                .addAction(0, labelOr(data, "label_start", "Start"), contentPi)
                .addAction(
                    0,
                    labelOr(data, "label_postpone", "+30 min"),
                    ritualActionPi(notifId, 1, "postpone", token)
                )
                .addAction(
                    0,
                    labelOr(data, "label_not_today", "Not today"),
                    ritualActionPi(notifId, 2, "not_today", token)
                );
        // Reusing notifId replaces an invitation of the same session type that is already shown.
        nm.notify(notifId, nb.build());
    }

    /**
     * An empty label falls back just like a missing one.
     */
    private static String labelOr(Map<String, String> data, String key, String fallback) {
        String v = data.get(key);
        return (v == null || v.isEmpty()) ? fallback : v;
    }

    /**
     * The postpone and not_today intents differ only in extras, so without distinct request codes
     * FLAG_UPDATE_CURRENT would merge them into one PendingIntent carrying the last extras.
     */
    private PendingIntent ritualActionPi(int notifId, int slot, String action, String token) {
        Intent i =
            new Intent(this, RitualActionReceiver.class)
                .putExtra(RitualActionReceiver.EXTRA_ACTION, action)
                .putExtra(RitualActionReceiver.EXTRA_TOKEN, token)
                .putExtra(RitualActionReceiver.EXTRA_NOTIF_ID, notifId);
        return PendingIntent.getBroadcast(
            this,
            notifId * 10 + slot,
            i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    private void ensureRitualChannels(NotificationManager nm) {
        // Below API 26 channels don't exist and the builder priority is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // Only a missing channel is created; an existing channel keeps its importance and sound,
        // so changing them needs a new channel id.
        if (nm.getNotificationChannel(RITUAL_MORNING_CHANNEL) == null) {
            NotificationChannel morning =
                new NotificationChannel(
                    RITUAL_MORNING_CHANNEL,
                    "Morning Alignment",
                    NotificationManager.IMPORTANCE_HIGH
                );
            morning.setDescription("Daily Morning Alignment invitation");
            nm.createNotificationChannel(morning);
        }
        if (nm.getNotificationChannel(RITUAL_NIGHT_CHANNEL) == null) {
            NotificationChannel night =
                new NotificationChannel(
                    RITUAL_NIGHT_CHANNEL,
                    "Night Regeneration",
                    NotificationManager.IMPORTANCE_DEFAULT
                );
            night.setDescription("Daily Night Regeneration invitation (quiet)");
            night.setSound(null, null); // silent invitation
            nm.createNotificationChannel(night);
        }
    }

    private void startCallService(Map<String, String> data) {
        String caller = data.get("caller");
        // A missing or empty caller falls back to "Solumea", like the ritual title.
        if (caller == null || caller.isEmpty()) caller = "Solumea";
        // Start ringing immediately, then hand over to the foreground service.
        CallRinger.start(this);
        Intent service = new Intent(this, CallForegroundService.class)
                .putExtra(CallForegroundService.EXTRA_CALLER, caller)
                .putExtra(CallForegroundService.EXTRA_NOTE, data.get("note"))
                .putExtra(CallForegroundService.EXTRA_AVATAR_ID, data.get("avatar_id"))
                .putExtra(CallForegroundService.EXTRA_CHECKUP_ID, data.get("checkup_id"))
                .putExtra(CallForegroundService.EXTRA_SESSION_TYPE, data.get("session_type"));
        // On API 26+ a service started from the background must go through startForegroundService,
        // and that service then has to call startForeground itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(service);
        } else {
            startService(service);
        }
    }
}
