package com.solrinix.solumea;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * Single owner of the incoming-call ringtone + vibration.
 *
 * <p>Callers can check {@link #isPlaying()} before {@link #start(Context)} so
 * that only one caller actually rings.</p>
 *
 * Also owns the 60-second auto-miss timeout.
 */
public final class CallRinger {

    /** Hard ring cap — past this the call auto-misses. */
    private static final long RING_TIMEOUT_MS = 60_000L;

    // All state is guarded by the class lock (CallRinger.class).
    private static MediaPlayer player;
    private static Vibrator vibrator;
    // Main-looper handler that fires the 60 s auto-miss. Held so it can be
    // cancelled when the call is stopped.
    private static Handler timeoutHandler;
    private static Runnable timeoutTask;

    private CallRinger() {}

    /** True iff a ringer is currently playing — lets a duplicate caller skip. */
    public static synchronized boolean isPlaying() {
        // Reports only the media player. If the ringtone failed to load, this is false even while
        // vibration and the timeout are running.
        return player != null;
    }

    /** Start the looping ringtone + cadenced vibration + 60 s timeout. */
    public static synchronized void start(Context context) {
        // A second start replaces the running player, vibration and timeout instead of layering on
        // top of them.
        stop(); // idempotent — drop any prior player/vibrator first
        // The application context keeps the static player from holding on to an activity.
        Context app = context.getApplicationContext();
        try {
            Uri uri = Uri.parse("android.resource://" + app.getPackageName()
                + "/" + R.raw.checkup_ringtone);
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
            player.setDataSource(app, uri);
            player.setLooping(true);
            // Synchronous prepare runs on the caller's thread while it holds the class lock.
            player.prepare();
            player.start();
        } catch (Exception e) {
            // On any failure there is no player, but vibration and the timeout still start.
            player = null;
        }

        // Looping cadenced buzz — pairs with the ringtone.
        try {
            vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                // Times are in ms: wait 0, buzz 700, pause 600, buzz 700, pause 1400, giving a 3.4
                // s cycle. Repeat index 0 loops from the start until cancel.
                long[] pattern = new long[] { 0, 700, 600, 700, 1400 };
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
                } else {
                    vibrator.vibrate(pattern, 0);
                }
            }
        } catch (Exception ignored) {}

        // Hard auto-miss at RING_TIMEOUT_MS.
        // Store the handler + runnable so stop() can cancel it deterministically.
        timeoutHandler = new Handler(Looper.getMainLooper());
        // Runs on the main looper. It calls the synchronized stop, so it waits while another
        // thread holds the lock.
        timeoutTask = () -> {
            stop();
            NotificationManager nm = (NotificationManager)
                app.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(SolumeaMessagingService.CALL_NOTIFICATION_ID);
        };
        timeoutHandler.postDelayed(timeoutTask, RING_TIMEOUT_MS);
    }

    /** Stop the ringtone, cancel the vibration, cancel the 60 s auto-miss. */
    public static synchronized void stop() {
        // Cancel the pending auto-miss first.
        if (timeoutHandler != null && timeoutTask != null) {
            // removeCallbacks matches by instance, which is why the Runnable is kept in a field.
            timeoutHandler.removeCallbacks(timeoutTask);
        }
        timeoutHandler = null;
        timeoutTask = null;

        if (player != null) {
            try { player.stop(); } catch (Exception ignored) {}
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
        if (vibrator != null) {
            try { vibrator.cancel(); } catch (Exception ignored) {}
            vibrator = null;
        }
    }
}
