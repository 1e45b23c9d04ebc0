/*
 * Drives incoming checkup calls end to end under Robolectric. push() hands FCM data to the
 * messaging service, and call() then runs the CallForegroundService that the push started. The
 * tests check ringing through CallRinger, the foreground notification, the full-screen
 * IncomingCallActivity and the dismiss posts that reach the loopback Backend. Setup gives the call
 * auth the backend URL, a bearer token and a push token, grants overlay permission and locks the
 * keyguard. CallRinger is static, so teardown stops it to keep ringing from one test out of the
 * next.
 */
package com.solrinix.solumea;

import static com.solrinix.solumea.WebLayer.options;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;
    private WebLayer web;

    @Before
    public void start() throws Exception {
        backend = new Backend();
        web = new WebLayer(Robolectric.buildActivity(MainActivity.class).setup().get());
        web.call("CallAuth", "setAuth", options("baseUrl", backend.url(), "token", "tok"));
        web.call("CallAuth", "setPushToken", options("pushToken", "push-1"));
        // Registers the ringtone resource with the shadow media player as a 600,000 ms clip with
        // no preparation delay, which is longer than the sixty-second ring window tested below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                Uri.parse("android.resource://com.solrinix.solumea/" + R.raw.checkup_ringtone)),
                new ShadowMediaPlayer.MediaInfo(600_000, 0));
        ShadowSettings.setCanDrawOverlays(true);
        // The phone is locked, as when a call comes in.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
    }

    @After
    public void stop() {
        backend.stop();
        CallRinger.stop();
    }

    /**
     * Takes alternating keys and values, so an odd count throws on data[i + 1]. The message goes
     * straight to onMessageReceived of a freshly set up service.
     */
    static void push(String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < data.length; i += 2) message.addData(data[i], data[i + 1]);
        Robolectric.setupService(SolumeaMessagingService.class).onMessageReceived(message.build());
    }

    /** A checkup call push, and the call service that the system then starts. */
    private ServiceController<CallForegroundService> call(String... more) {
        // Every call push carries these checkup fields. Extra pairs, such as caller and note, are
        // appended after them.
        String[] data = {"type", "checkup", "mode", "voice", "checkup_id", "c1", "avatar_id", "a1", "session_type", "s1"};
        String[] all = java.util.Arrays.copyOf(data, data.length + more.length);
        System.arraycopy(more, 0, all, data.length, more.length);
        push(all);
        // Robolectric records started services but does not run them, so the intent the push
        // started is fed to a service built here and given one start command.
        return Robolectric.buildService(CallForegroundService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    private Intent callScreenIntent() {
        // Runs main-looper tasks due within 150 ms, then reads the next started activity, which is
        // null when no call screen was launched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void incomingCallRingsPostsTheCallAndOpensTheCallScreen() {
        ServiceController<CallForegroundService> service = call("caller", "Mara", "note", "breathe");
        assertTrue(CallRinger.isPlaying());
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Mara", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Answer", n.actions[0].title);
        assertEquals("Decline", n.actions[1].title);
        // The delete intent is what a swipe sends; the notification test below fires it.
        assertTrue(n.deleteIntent != null && n.fullScreenIntent != null);

        Intent screen = callScreenIntent();
        assertEquals(IncomingCallActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("Mara", screen.getStringExtra("caller"));
        assertEquals("breathe", screen.getStringExtra("note"));
        assertEquals("c1", screen.getStringExtra("checkup_id"));
        assertEquals("a1", screen.getStringExtra("avatar_id"));
        assertEquals("s1", screen.getStringExtra("session_type"));
    }

    @Test
    public void callWithoutCallerOrOverlayShowsTheFallbackNameAndNoScreen() {
        // Without overlay permission no screen is launched, and without a caller the title falls
        // back to a fixed name.
        ShadowSettings.setCanDrawOverlays(false);
        Notification n = shadowOf(call().get()).getLastForegroundNotification();
        assertEquals("Solumea", n.extras.getString(Notification.EXTRA_TITLE));
        assertNull(callScreenIntent());
    }

    @Test
    public void answerStopsRingingAndOpensTheCheckupWithoutPost() throws Exception {
        ServiceController<CallForegroundService> service = call("caller", "mara", "note", "breathe");
        ActivityController<IncomingCallActivity> screen =
                Robolectric.buildActivity(IncomingCallActivity.class, callScreenIntent()).setup();
        IncomingCallActivity activity = screen.get();
        // The name is shown as given, while the avatar shows its first letter in upper case: mara
        // gives M.
        assertEquals("mara", ((TextView) activity.findViewById(R.id.call_name)).getText().toString());
        assertEquals("M", ((TextView) activity.findViewById(R.id.call_avatar)).getText().toString());
        TextView note = activity.findViewById(R.id.call_note);
        assertEquals("“breathe”", note.getText().toString());
        assertEquals(View.VISIBLE, note.getVisibility());

        activity.findViewById(R.id.btn_answer).performClick();
        // Runs the work that the answer click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(CallRinger.isPlaying());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(activity.isFinishing());
        Intent open = shadowOf(app).getNextStartedActivity();
        // Answering opens a checkup deep link whose query holds checkup_id, avatar_id, note and
        // session_type in that order. The link resolves to MainActivity, and nothing is posted to
        // the backend.
        assertEquals("solumea://checkup?checkup_id=c1&avatar_id=a1&note=breathe&session_type=s1", open.getDataString());
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
        backend.assertNothing();
    }

    @Test
    public void declineOnTheScreenPostsTheDismiss() throws Exception {
        call();
        IncomingCallActivity activity =
                Robolectric.buildActivity(IncomingCallActivity.class, callScreenIntent()).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.call_note).getVisibility());
        activity.findViewById(R.id.btn_decline).performClick();
        assertFalse(CallRinger.isPlaying());
        // next() waits until the post arrives. The body pairs the checkup id with the push token
        // from setup, and the header carries the auth token.
        Backend.Request dismiss = backend.next();
        assertEquals("/push-notification/dismiss", dismiss.path());
        assertEquals("Bearer tok", dismiss.authorization());
        assertEquals("{\"checkup_id\":\"c1\",\"source_token\":\"push-1\"}", dismiss.body());
    }

    @Test
    public void notificationDeclineAndSwipePostTheDismissAndStopTheService() throws Exception {
        // Runs the same checks for the Decline action (index 1) and for a swipe (the delete
        // intent). Each round starts a fresh call and destroys the service afterwards. next()
        // removes the request it returns, so the second round sees only its own.
        for (boolean swipe : new boolean[] {false, true}) {
            ServiceController<CallForegroundService> service = call();
            Notification n = shadowOf(service.get()).getLastForegroundNotification();
            (swipe ? n.deleteIntent : n.actions[1].actionIntent).send();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("/push-notification/dismiss", backend.next().path());
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            assertFalse(CallRinger.isPlaying());
            service.destroy();
        }
    }

    @Test
    public void callDismissBroadcastStopsWithoutPostAndNoTokenMeansNoPost() throws Exception {
        ServiceController<CallForegroundService> service = call();
        // A package-scoped ACTION_DISMISS broadcast stops the service without posting, unlike a
        // decline.
        app.sendBroadcast(new Intent(CallForegroundService.ACTION_DISMISS).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        backend.assertNothing();
        service.destroy();

        // After the auth is cleared, a decline still stops the service but posts nothing.
        web.call("CallAuth", "clear");
        service = call();
        shadowOf(service.get()).getLastForegroundNotification().actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        backend.assertNothing();
    }

    @Test
    public void ringingStopsByItselfAfterSixtySeconds() {
        call();
        // Idling the main looper moves the clock: at 59 s the ringer still plays, and one second
        // later it has stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue(CallRinger.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(CallRinger.isPlaying());
    }

    @Test
    public void remoteDismissStopsRingingClearsTheCallAndClosesTheScreen() {
        ServiceController<CallForegroundService> service = call();
        IncomingCallActivity activity =
                Robolectric.buildActivity(IncomingCallActivity.class, callScreenIntent()).setup().get();
        // A push of type dismiss ends the ringing call: the ringer stops, the screen finishes, the
        // service stops and its notification is gone under FG_NOTIF_ID.
        push("type", "dismiss");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(CallRinger.isPlaying());
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(CallForegroundService.FG_NOTIF_ID));
    }
}
