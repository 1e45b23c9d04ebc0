package com.solrinix.solumea;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Native full-screen incoming-call surface, launched by
 * {@link CallForegroundService}. This is a fully native Activity (no WebView)
 * so it can wake a locked screen, dismiss the keyguard, and render the caller
 * card + Answer / Decline buttons.
 *
 * <p>On <b>Answer</b> it opens the app through a
 * {@code solumea://checkup?...} deep link and finishes. On <b>Decline</b> it
 * posts the cross-device dismiss on a worker thread and finishes.</p>
 */
public class IncomingCallActivity extends Activity {

    /**
     * Same key strings as CallForegroundService's extras, so intents built there are read here
     * unchanged.
     */
    public static final String EXTRA_CALLER = "caller";
    public static final String EXTRA_NOTE = "note";
    public static final String EXTRA_AVATAR_ID = "avatar_id";
    public static final String EXTRA_CHECKUP_ID = "checkup_id";
    public static final String EXTRA_SESSION_TYPE = "session_type";

    /**
     * Also receives the ACTION_DISMISS that this activity sends from its own buttons, by which
     * point ringing has already been stopped.
     */
    private final BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            stopRinging();
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showWhenLockedAndTurnScreenOn();
        setContentView(R.layout.activity_incoming_call);

        String caller = getIntent().getStringExtra(EXTRA_CALLER);
        if (TextUtils.isEmpty(caller)) caller = "Solumea";
        String note = getIntent().getStringExtra(EXTRA_NOTE);

        ((TextView) findViewById(R.id.call_name)).setText(caller);
        ((TextView) findViewById(R.id.call_avatar)).setText(caller.substring(0, 1).toUpperCase());

        if (!TextUtils.isEmpty(note)) {
            TextView n = findViewById(R.id.call_note);
            n.setText("“" + note + "”");
            n.setVisibility(View.VISIBLE);
        }

        ImageButton answer = findViewById(R.id.btn_answer);
        ImageButton decline = findViewById(R.id.btn_decline);
        answer.setOnClickListener(v -> onAnswer());
        decline.setOnClickListener(v -> onDecline());

        // Finish when a CALL_DISMISS broadcast arrives.
        IntentFilter f = new IntentFilter(CallForegroundService.ACTION_DISMISS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(dismissReceiver, f, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(dismissReceiver, f);
        }

        startRinging();
    }

    private void showWhenLockedAndTurnScreenOn() {
        // API 27 added activity methods for showing over the lock screen and turning the screen
        // on; older releases use the equivalent window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (km != null) km.requestDismissKeyguard(this, null);
        } else {
            getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
              | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
              | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
        // Keeps the screen on while the call screen is showing, on every API level.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // Ringing is owned by CallRinger; skip starting it if something else is
    // already ringing so the ringtone never double-plays.
    private void startRinging() {
        if (CallRinger.isPlaying()) return;
        CallRinger.start(this);
    }

    private void stopRinging() {
        CallRinger.stop();
    }

    private void clearCallNotification() {
        NotificationManager nm = (NotificationManager)
            getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(SolumeaMessagingService.CALL_NOTIFICATION_ID);
            nm.cancel(CallForegroundService.FG_NOTIF_ID);
        }
    }

    /**
     * Stops the service through its receiver rather than through stopService, and ACTION_DISMISS
     * makes that receiver skip the dismiss POST.
     */
    private void stopForegroundService() {
        sendBroadcast(new Intent(CallForegroundService.ACTION_DISMISS)
            .setPackage(getPackageName()));
    }

    /**
     * Ringing and notifications are cleared before the deep link opens, so nothing keeps ringing
     * behind the app.
     */
    private void onAnswer() {
        stopRinging();
        clearCallNotification();
        stopForegroundService();

        String note = emptyIfNull(getIntent().getStringExtra(EXTRA_NOTE));
        String avatarId = emptyIfNull(getIntent().getStringExtra(EXTRA_AVATAR_ID));
        String checkupId = emptyIfNull(getIntent().getStringExtra(EXTRA_CHECKUP_ID));
        String sessionType = emptyIfNull(getIntent().getStringExtra(EXTRA_SESSION_TYPE));

        // Open the app via the solumea://checkup deep link.
        Uri uri = new Uri.Builder()
            .scheme("solumea")
            .authority("checkup")
            .appendQueryParameter("checkup_id", checkupId)
            .appendQueryParameter("avatar_id", avatarId)
            .appendQueryParameter("note", note)
            .appendQueryParameter("session_type", sessionType)
            .build();
        // setPackage keeps the deep link within this app instead of offering it to other handlers
        // of the scheme.
        startActivity(new Intent(Intent.ACTION_VIEW, uri)
            .setPackage(getPackageName())
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));

        finish();
    }

    private void onDecline() {
        stopRinging();
        clearCallNotification();
        stopForegroundService();

        // Post the cross-device dismiss on a worker thread.
        String checkupId = emptyIfNull(getIntent().getStringExtra(EXTRA_CHECKUP_ID));
        // Checked here so no thread is started without an id; CallDismissClient also skips null or
        // empty ids.
        if (!checkupId.isEmpty()) {
            Context appCtx = getApplicationContext();
            new Thread(() -> CallDismissClient.dismiss(appCtx, checkupId)).start();
        }

        finish();
    }

    private static String emptyIfNull(String s) { return s == null ? "" : s; }

    @Override
    protected void onDestroy() {
        // Ringing is stopped here too, so the ringer does not outlive the screen when it closes
        // some other way, such as through the back key.
        try { unregisterReceiver(dismissReceiver); } catch (Exception ignored) {}
        stopRinging();
        super.onDestroy();
    }

}
