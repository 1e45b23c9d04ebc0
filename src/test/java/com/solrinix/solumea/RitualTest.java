/*
 * Checks how ritual pushes become notifications and how their actions flow back. ritual() prepends
 * type ritual to the given pairs, pushes them through IncomingCallTest.push and returns the
 * notification posted under the given id. The tests cover the morning and night looks, the
 * postpone and skip actions that cancel the notification and post to the loopback Backend, and the
 * hand-off of other push types to the web layer's PushNotifications listeners.
 */
package com.solrinix.solumea;

import static com.solrinix.solumea.IncomingCallTest.push;
import static com.solrinix.solumea.WebLayer.options;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.JSObject;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RitualTest {

    private final NotificationManager nm =
            RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    private Backend backend;
    private WebLayer web;

    @Before
    public void start() throws Exception {
        backend = new Backend();
        web = new WebLayer(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @After
    public void stop() {
        backend.stop();
    }

    private Notification ritual(int id, String... data) {
        String[] all = new String[data.length + 2];
        all[0] = "type";
        all[1] = "ritual";
        System.arraycopy(data, 0, all, 2, data.length);
        push(all);
        // Returns null when nothing was posted under that id.
        return shadowOf(nm).getNotification(id);
    }

    @Test
    public void morningInvitationOpensTheRitualOrPostponesOrSkipsIt() {
        // With no title, body or labels in the push, the morning defaults fill the notification.
        Notification n = ritual(4712, "session_type", "morning", "avatar_id", "a1", "checkup_id", "c1",
                "note", "sun", "action_token", "rt");
        assertEquals("ritual_morning_v1", n.getChannelId());
        assertEquals(Notification.PRIORITY_HIGH, n.priority);
        assertEquals("Solumea", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Good morning ☀️ Ready to set up your day together?", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Start", n.actions[0].title);
        assertEquals("+30 min", n.actions[1].title);
        assertEquals("Not today", n.actions[2].title);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The content intent opens MainActivity with a ritual deep link that carries session_type,
        // avatar_id, checkup_id and note in that order. action_token stays out of the link.
        assertEquals("solumea://ritual?session_type=morning&avatar_id=a1&checkup_id=c1&note=sun", open.getDataString());
        // Start reuses the same PendingIntent as tapping the notification.
        assertEquals(n.contentIntent, n.actions[0].actionIntent);
    }

    @Test
    public void nightInvitationUsesItsQuietChannelAndTheGivenWords() {
        Notification n = ritual(4713, "session_type", "night", "title", "Wind down", "body", "Time to rest",
                "label_postpone", "Later", "label_not_today", "Skip");
        // The night channel has default importance and no sound. Title, body and both action
        // labels come from the push instead of the defaults.
        NotificationChannel channel = nm.getNotificationChannel(n.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.getImportance());
        assertNull(channel.getSound());
        assertEquals("Wind down", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Time to rest", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Later", n.actions[1].title);
        assertEquals("Skip", n.actions[2].title);
    }

    @Test
    public void ritualActionsCancelTheNotificationAndPostTheAction() throws Exception {
        // Points the action posts at the loopback backend and gives them a token.
        web.call("CallAuth", "setAuth", options("baseUrl", backend.url(), "token", "tok"));
        String[] actions = {"postpone", "not_today"};
        for (int i = 0; i < actions.length; i++) {
            // Action 1 is postpone and action 2 is not_today. Each send cancels notification 4712
            // and posts the push's action_token together with the action name to the push-action
            // path.
            ritual(4712, "action_token", "rt").actions[i + 1].actionIntent.send();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(nm).getNotification(4712));
            Backend.Request post = backend.next();
            assertEquals("/rituals/push-action", post.path());
            // The expected body is built with JSObject so that its key order, token then action,
            // matches the posted JSON text.
            assertEquals(new JSObject().put("token", "rt").put("action", actions[i]).toString(), post.body());
        }
        // No token in the push: nothing is posted.
        ritual(4712).actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        backend.assertNothing();
    }

    @Test
    public void otherPushesReachTheWebLayer() {
        // A push of any other type reaches the web layer's pushNotificationReceived listeners,
        // with its fields under data.
        List<JSObject> received = web.listen("PushNotifications", "pushNotificationReceived");
        push("type", "chat", "text", "hello");
        WebLayer.await(() -> !received.isEmpty());
        assertEquals("hello", received.get(0).getJSObject("data").getString("text"));
    }
}
