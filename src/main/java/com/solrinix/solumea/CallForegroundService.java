/*
 * Keeps an incoming check-in call alive as a foreground service. Each start posts one silent,
 * ongoing call notification: its full-screen, tap and Answer intents open IncomingCallActivity,
 * and its Decline and swipe-away intents broadcast back into this service. When overlay permission
 * is granted, the service also launches IncomingCallActivity itself after 150 ms. The checkupId
 * field holds the id from the latest start and is shared with the control receiver. On any of the
 * three actions, the receiver stops CallRinger, cancels both call notifications and stops the
 * service. Only Decline and swipe-away post the cross-device dismiss, because IncomingCallActivity
 * reports both its buttons as ACTION_DISMISS and posts its own dismiss on Decline.
 */
package com.solrinix.solumea;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

/**
 * Foreground service that owns the ringing notification for an incoming
 * check-in call.
 *
 * <p>Lifecycle:
 * <ol>
 *   <li>An ongoing, silent notification wired to {@link IncomingCallActivity}
 *       is posted via {@code startForeground}.</li>
 *   <li>If overlay permission is granted, {@link IncomingCallActivity} is
 *       launched directly shortly afterwards.</li>
 *   <li>A {@link BroadcastReceiver} listens for
 *       {@link #ACTION_DISMISS},
 *       {@link #ACTION_DECLINE},
 *       and {@link #ACTION_USER_DISMISS} intents — all stop the ringtone,
 *       clear the notifications and stop the service; Decline/UserDismiss
 *       also post the cross-device dismiss to the server.</li>
 * </ol></p>
 */
public class CallForegroundService extends Service {

    public static final String ACTION_DISMISS = "com.solrinix.solumea.CALL_DISMISS";
    public static final String ACTION_DECLINE = "com.solrinix.solumea.CALL_DECLINE";
    public static final String ACTION_USER_DISMISS = "com.solrinix.solumea.CALL_USER_DISMISS";

    public static final String EXTRA_CALLER = "caller";
    public static final String EXTRA_NOTE = "note";
    public static final String EXTRA_AVATAR_ID = "avatar_id";
    public static final String EXTRA_CHECKUP_ID = "checkup_id";
    public static final String EXTRA_SESSION_TYPE = "session_type";

    private static final String FG_CHANNEL_ID = "call_fg_service_v1";
    /**
     * Package-private so IncomingCallActivity can cancel this notification by the same id.
     */
    static final int FG_NOTIF_ID = 4712;

    /**
     * Id of the most recent call, or null if that start carried none. The receiver reads this
     * field rather than the broadcast's own extra, and a null id makes CallDismissClient return
     * without posting.
     */
    private String checkupId;

    private final BroadcastReceiver controlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            CallRinger.stop();
            String action = intent.getAction();
            // Copied to a local before the thread starts, so the worker posts the id current at
            // broadcast time even if a later start overwrites the field.
            String cId = checkupId;
            // Native dismiss POST for DECLINE + USER_DISMISS only.
            if (ACTION_DECLINE.equals(action) || ACTION_USER_DISMISS.equals(action)) {
                // The POST blocks on the network, so it runs on its own thread while the receiver
                // returns on the main thread. The application context is used because this service
                // stops right after.
                Context appCtx = getApplicationContext();
                new Thread(() -> CallDismissClient.dismiss(appCtx, cId)).start();
            }
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(FG_NOTIF_ID);
                // Also cancels the call notification id, which CallRinger's timeout and
                // IncomingCallActivity cancel as well.
                nm.cancel(SolumeaMessagingService.CALL_NOTIFICATION_ID);
            }
            stopSelf();
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an intent there is no caller or checkup id to show, so the service ends at once.
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }

        String caller = intent.getStringExtra(EXTRA_CALLER);
        if (caller == null || caller.isEmpty()) caller = "Solumea";
        checkupId = intent.getStringExtra(EXTRA_CHECKUP_ID);

        ensureFgChannel();
        Notification fg = buildFgNotification(caller, checkupId,
            intent.getStringExtra(EXTRA_NOTE),
            intent.getStringExtra(EXTRA_AVATAR_ID),
            intent.getStringExtra(EXTRA_SESSION_TYPE));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(FG_NOTIF_ID, fg, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
        } else {
            startForeground(FG_NOTIF_ID, fg);
        }

        // On API 33+ the receiver accepts only broadcasts from this app. The notification's
        // broadcast intents set the package explicitly, so they still arrive. A later call's start
        // drops the earlier registration first, so each action is handled once.
        try { unregisterReceiver(controlReceiver); } catch (Exception ignored) {}
        IntentFilter f = new IntentFilter();
        f.addAction(ACTION_DISMISS);
        f.addAction(ACTION_DECLINE);
        f.addAction(ACTION_USER_DISMISS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(controlReceiver, f, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(controlReceiver, f);
        }

        // With overlay permission, launch the native incoming-call UI directly.
        if (CallConfig.USE_OVERLAY_LAUNCH && Settings.canDrawOverlays(this)) {
            // caller is reassigned above, so it and the other values are copied to finals for the
            // delayed lambda. launchCheckupId keeps this start's id even if another start changes
            // the field during the delay.
            final String launchCaller = caller;
            final String launchNote = intent.getStringExtra(EXTRA_NOTE);
            final String launchAvatarId = intent.getStringExtra(EXTRA_AVATAR_ID);
            final String launchCheckupId = checkupId;
            final String launchSessionType = intent.getStringExtra(EXTRA_SESSION_TYPE);
            Handler h = new Handler(Looper.getMainLooper());
            // Short delay (150ms) after startForeground before launching.
            h.postDelayed(() -> {
                Intent i = new Intent(this, IncomingCallActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_NO_USER_ACTION)
                    .putExtra(EXTRA_CALLER, launchCaller)
                    .putExtra(EXTRA_NOTE, launchNote)
                    .putExtra(EXTRA_AVATAR_ID, launchAvatarId)
                    .putExtra(EXTRA_CHECKUP_ID, launchCheckupId)
                    .putExtra(EXTRA_SESSION_TYPE, launchSessionType);
                // If the launch is refused, the notification's full-screen and Answer intents
                // still open the activity.
                try { startActivity(i); } catch (Exception err) { /* swallow */ }
            }, 150);
        }

        return START_NOT_STICKY;
    }

    private Notification buildFgNotification(String caller, String checkupId, String note, String avatarId, String sessionType) {
        // Each PendingIntent gets its own request code (1 to 4), because PendingIntents that
        // differ only in extras or flags would otherwise match one another. FLAG_UPDATE_CURRENT
        // replaces the extras of an earlier call's PendingIntent with the same code, and
        // FLAG_IMMUTABLE stops other apps from altering them.
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        // Full-screen intent targets IncomingCallActivity.
        PendingIntent activityPi = PendingIntent.getActivity(this, 1,
            new Intent(this, IncomingCallActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION)
                .putExtra(EXTRA_CALLER, caller)
                .putExtra(EXTRA_NOTE, note)
                .putExtra(EXTRA_AVATAR_ID, avatarId)
                .putExtra(EXTRA_CHECKUP_ID, checkupId)
                .putExtra(EXTRA_SESSION_TYPE, sessionType),
            piFlags);

        // Tapping the notification body and pressing its Answer button share this intent.
        // SINGLE_TOP avoids creating a second copy when the activity is already at the top of its
        // task.
        PendingIntent answerPi = PendingIntent.getActivity(this, 2,
            new Intent(this, IncomingCallActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(EXTRA_CALLER, caller)
                .putExtra(EXTRA_NOTE, note)
                .putExtra(EXTRA_AVATAR_ID, avatarId)
                .putExtra(EXTRA_CHECKUP_ID, checkupId)
                .putExtra(EXTRA_SESSION_TYPE, sessionType),
            piFlags);

        Intent declineIntent = new Intent(ACTION_DECLINE)
                .setPackage(getPackageName())
                .putExtra(EXTRA_CHECKUP_ID, checkupId);
        PendingIntent declinePi = PendingIntent.getBroadcast(this, 3,
            declineIntent,
            piFlags);

        Intent userDismissIntent = new Intent(ACTION_USER_DISMISS)
                .setPackage(getPackageName())
                .putExtra(EXTRA_CHECKUP_ID, checkupId);
        // Used as the delete intent, so removing the notification by hand counts as a user dismiss
        // and posts the cross-device dismiss.
        PendingIntent deletePi = PendingIntent.getBroadcast(this, 4,
            userDismissIntent,
            piFlags);

        // The notification itself makes no sound; the ringing comes from CallRinger, which
        // IncomingCallActivity starts.
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, FG_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(caller)
            .setContentText("Incoming check-in call")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setSilent(true)
            .setFullScreenIntent(activityPi, true)
            .setContentIntent(answerPi)         // tap = answer
            .setDeleteIntent(deletePi)          // swipe = user-dismiss
            .addAction(0, "Answer", answerPi)
            .addAction(0, "Decline", declinePi);
        return b.build();
    }

    private void ensureFgChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        // An existing channel is left alone, because the app can no longer change a channel's
        // importance, sound or vibration once it has been created.
        if (nm.getNotificationChannel(FG_CHANNEL_ID) != null) return;
        NotificationChannel ch = new NotificationChannel(
            FG_CHANNEL_ID, "Check-in calls", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Incoming check-in calls from your Solumea companion");
        ch.setSound(null, null);
        ch.enableVibration(false);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
    }

    @Override
    public void onDestroy() {
        // Wrapped in try because the receiver is not registered when the service stopped at the
        // null-intent check, and unregistering it then throws.
        try { unregisterReceiver(controlReceiver); } catch (Exception ignored) {}
        // true also removes the foreground notification as the service leaves the foreground
        // state.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
