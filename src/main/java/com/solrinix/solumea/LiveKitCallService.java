package com.solrinix.solumea;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Foreground service that keeps a native LiveKit voice call alive while the app is in the
 * background. Started by SolumeaLiveKitPlugin once the room is connected, stopped by its teardown.
 *
 * <p>Its ongoing notification shows the call in progress since {@code startedAt} and has a
 * "Hang up" action, which runs the hook the plugin set.</p>
 */
public class LiveKitCallService extends Service {

    private static final String ACTION_HANGUP = "com.solrinix.solumea.LIVEKIT_HANGUP";
    private static final String EXTRA_STARTED_AT = "startedAt";

    private static final String CHANNEL_ID = "livekit_call_v1";
    private static final int NOTIF_ID = 4714;

    // Set by the plugin while a call is up, cleared at the start of its teardown.
    private static volatile Runnable hangupHook;

    public static void setHangupHook(Runnable hook) {
        hangupHook = hook;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_HANGUP.equals(intent.getAction())) {
            // The plugin's hook tears the call down, which also stops this service.
            Runnable hook = hangupHook;
            if (hook != null) hook.run();
            stopSelf();
            return START_NOT_STICKY;
        }

        long startedAt = intent != null ? intent.getLongExtra(EXTRA_STARTED_AT, 0L) : 0L;
        if (startedAt <= 0L) startedAt = System.currentTimeMillis();

        ensureChannel();
        PendingIntent hangupPi = PendingIntent.getService(this, 1,
            new Intent(this, LiveKitCallService.class).setAction(ACTION_HANGUP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification n = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Solumea")
            .setContentText("Voice call in progress")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setSilent(true)
            // The chronometer counts up from the moment the call connected.
            .setWhen(startedAt)
            .setShowWhen(true)
            .setUsesChronometer(true)
            .addAction(0, "Hang up", hangupPi)
            .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
        } else {
            startForeground(NOTIF_ID, n);
        }
        return START_NOT_STICKY;
    }

    private void ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null || nm.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel ch = new NotificationChannel(
            CHANNEL_ID, "Voice calls", NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Ongoing voice call with your Solumea companion");
        nm.createNotificationChannel(ch);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
