/*
 * Runs native voice calls against the server at URL. The app joins through the SolumeaLiveKit
 * plugin, and other participants are made in-process by peer(). Setup grants the microphone and
 * Bluetooth permissions, feeds the shadow AudioRecord a generated tone and starts MainActivity
 * with a WebLayer. Teardown disconnects the app and cancels every peer's event collector. Tests
 * follow the plugin's answers and lk* events on the web side, RoomEvents on the peer side, and the
 * LiveKitCallService that connect starts and disconnect stops.
 */
package com.solrinix.solumea

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.util.Base64
import com.getcapacitor.JSObject
import com.solrinix.solumea.WebLayer.options
import io.livekit.android.LiveKit
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.DataPublishReliability
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class VoiceCallTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var web: WebLayer
    /**
     * Unconfined runs each collector on the caller's thread until it first suspends, so peer() is
     * already collecting before it connects.
     */
    private val peerScope = CoroutineScope(Dispatchers.Unconfined)
    /**
     * Read on the audio thread and changed by a test mid-call.
     */
    @Volatile private var toneHz = 300.0

    @Before
    fun start() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)
        // The microphone: a tone at toneHz, read in real time.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            var t = 0L
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Samples are taken at 48,000 per second with amplitude 8000. At 300 Hz, sample 40
                // is a quarter period, so sin is 1 and the value is 8000. The counter t carries
                // across reads, and the 10 ms sleep paces them.
                for (i in 0 until size) data[offset + i] = (8000 * sin(2 * Math.PI * toneHz * t++ / 48000)).toInt().toShort()
                Thread.sleep(10)
                return size
            }
        })
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        web = WebLayer(controller.get())
    }

    @After
    fun stop() {
        web.call("SolumeaLiveKit", "disconnect")
        // Ends the event collectors of every peer made in the test.
        peerScope.cancel()
    }

    /**
     * Builds a three-part token whose fixed outer parts surround URL-safe Base64 JSON. That JSON
     * names the identity as sub and the room checkin under video, so the app and peers meet in one
     * room.
     */
    private fun token(identity: String) = "e30." + Base64.encodeToString(
        """{"sub":"$identity","video":{"room":"checkin"}}""".toByteArray(),
        Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
    ) + ".sig"

    private fun connectApp(): JSObject =
        web.call("SolumeaLiveKit", "connect", options("url", URL, "token", token("user")))

    /** Another participant, in this process, with the events that reach it. */
    private fun peer(identity: String): Pair<Room, MutableList<RoomEvent>> {
        // Each peer is a separate Room in this process. Its events are gathered from before
        // connect, and runBlocking waits for connect to finish.
        val room = LiveKit.create(app)
        val events = CopyOnWriteArrayList<RoomEvent>()
        peerScope.launch { room.events.events.collect { events.add(it) } }
        runBlocking { room.connect(URL, token(identity)) }
        return room to events
    }

    private fun JSObject.obj(name: String) = getJSObject(name)!!

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun voiceCallRunsFromConnectToDisconnect() {
        val connected = web.listen("SolumeaLiveKit", "lkConnected")
        val joined = web.listen("SolumeaLiveKit", "lkParticipantConnected")
        val data = web.listen("SolumeaLiveKit", "lkData")
        val speakers = web.listen("SolumeaLiveKit", "lkActiveSpeakers")
        val levels = web.listen("SolumeaLiveKit", "lkAudioLevel")

        val answer = connectApp().obj("data")
        assertEquals("user", answer.getString("identity"))
        // The identity comes from the token's sub, and nobody else is in the room yet.
        assertEquals(0, answer.getInteger("remoteParticipants"))
        WebLayer.await { connected.isNotEmpty() }
        val service = shadowOf(app).nextStartedService
        // Connecting starts the call service with the connect time in startedAt, which the
        // notification's chronometer counts from.
        assertEquals(LiveKitCallService::class.java.name, service.component!!.className)
        assertTrue(service.getLongExtra("startedAt", 0) > 0)

        val (agent, agentEvents) = peer("agent")
        WebLayer.await { joined.isNotEmpty() }

        runBlocking { agent.localParticipant.publishData("hi".toByteArray(), DataPublishReliability.RELIABLE, "chat") }
        WebLayer.await { data.isNotEmpty() }
        assertEquals("aGk=", data[0].getString("dataBase64"))
        assertEquals("chat", data[0].getString("topic"))
        web.call("SolumeaLiveKit", "sendData", options("dataBase64", "eW8=", "topic", "t"))
        // single() also checks that exactly one data message, sent under the app's identity, has
        // reached the agent by now.
        val got = agentEvents.filterIsInstance<RoomEvent.DataReceived>().single()
        assertEquals("yo", String(got.data))
        assertEquals("user", got.participant.identity!!.value)

        // The agent speaks: a dark tone, then a bright one.
        runBlocking { agent.localParticipant.setMicrophoneEnabled(true) }
        // The low tone lifts the round level, and the 9000 Hz tone then lifts wide. Each poll
        // idles 40 ms so that level updates get posted.
        WebLayer.await { speakers.any { it.getBool("speaking") == true } }
        WebLayer.await { idle(40); levels.any { it.getDouble("round") > 0 } }
        toneHz = 9000.0
        WebLayer.await { idle(40); levels.any { it.getDouble("wide") > 0 } }
        // The app's mic level stays at zero while its own microphone is off.
        assertTrue(levels.all { it.getDouble("mic") == 0.0 })

        // The app's own microphone reaches the agent and its level the web layer.
        web.call("SolumeaLiveKit", "setMicEnabled", options("enabled", true))
        // Turning the app's microphone on publishes a track that the agent subscribes to. Turning
        // it off brings the latest mic level back to zero.
        WebLayer.await { agentEvents.any { it is RoomEvent.TrackSubscribed } }
        WebLayer.await { idle(40); levels.any { it.getDouble("mic") > 0 } }
        web.call("SolumeaLiveKit", "setMicEnabled", options("enabled", false))
        WebLayer.await { idle(40); levels.last().getDouble("mic") == 0.0 }

        web.call("SolumeaLiveKit", "disconnect")
        // Disconnect stops the call service, and the agent sees the app leave.
        assertEquals(LiveKitCallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        WebLayer.await { agent.remoteParticipants.isEmpty() }
        agent.disconnect()
    }

    @Test
    fun connectAgainOrDisconnectBeforeTheRoomIsStoredLeavesNoRoomBehind() {
        // send() queues a call and returns its id without waiting; answer() later gives the reply.
        val first = web.send("SolumeaLiveKit", "connect", options("url", URL, "token", token("first")))
        val second = web.send("SolumeaLiveKit", "connect", options("url", URL, "token", token("second")))
        val bye = web.send("SolumeaLiveKit", "disconnect", JSObject())
        // The plugin thread takes all three before the main looper runs the first connect.
        val taken = CountDownLatch(1)
        // The bridge runs this task on its plugin thread after the three queued calls, so the
        // latch opens once they have been taken.
        controller.get().bridge.execute { taken.countDown() }
        taken.await()
        listOf(first, second, bye).forEach { web.answer(it) }
        val (agent, _) = peer("agent")
        // A fresh peer that finds no other participant shows that neither connect left a room
        // joined after the disconnect.
        assertEquals(emptySet<Any>(), agent.remoteParticipants.keys)
        agent.disconnect()
    }

    @Test
    fun notificationHangUpEndsTheCall() {
        val disconnected = web.listen("SolumeaLiveKit", "lkDisconnected")
        connectApp()
        val service = Robolectric.buildService(LiveKitCallService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        val notification = shadowOf(service.get()).lastForegroundNotification
        val hangUp = notification.actions.single { it.title == "Hang up" }
        hangUp.actionIntent.send()
        // Sending the action starts the service again with the hang-up intent. Running that start
        // command makes the service run the plugin's hook and stop itself.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        WebLayer.await { disconnected.isNotEmpty() }
        assertEquals("notification_hangup", disconnected[0].getString("reason"))
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        // With the room gone, a later setMicEnabled answers NO_ROOM.
        assertEquals("NO_ROOM", web.call("SolumeaLiveKit", "setMicEnabled").obj("error").getString("code"))
    }

    @Test
    fun audioDevicesListAutoAndKeepAConcretePick() {
        // Telephony and audio-output features plus one built-in speaker give the device list
        // entries. Before connect there is one entry; after connect the list is auto, earpiece and
        // speaker, with auto picked.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT, true)
        shadowOf(app.getSystemService(AudioManager::class.java)).setOutputDevices(
            listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()))
        val before = web.call("SolumeaLiveKit", "getAudioDevices").obj("data")
        assertEquals(1, before.getJSONArray("devices").length())
        val changes = web.listen("SolumeaLiveKit", "lkAudioDevices")
        connectApp()
        WebLayer.await { changes.isNotEmpty() }

        fun ids(state: JSObject) = (0 until state.getJSONArray("devices").length())
            .map { state.getJSONArray("devices").getJSONObject(it).getString("id") }
        val devices = web.call("SolumeaLiveKit", "getAudioDevices").obj("data")
        assertEquals(listOf("auto", "earpiece", "speaker"), ids(devices))
        assertEquals("auto", devices.getString("selectedId"))
        assertEquals("speaker", web.call("SolumeaLiveKit", "selectAudioDevice", options("deviceId", "speaker"))
            .obj("data").getString("selectedId"))
        // An id that is not in the list keeps the earlier pick of speaker, and auto can be picked
        // again.
        assertEquals("speaker", web.call("SolumeaLiveKit", "selectAudioDevice", options("deviceId", "bt:gone"))
            .obj("data").getString("selectedId"))
        assertEquals("auto", web.call("SolumeaLiveKit", "selectAudioDevice", options("deviceId", "auto"))
            .obj("data").getString("selectedId"))
    }

    @Test
    fun connectRejectsBadArgumentsAUrlThatIsNotWsAndADeniedMicrophone() {
        fun code(answer: JSObject) = answer.obj("error").getString("code")
        // A missing token gives INVALID and an http URL gives CONNECT_FAILED. Neither starts the
        // call service.
        assertEquals("INVALID", code(web.call("SolumeaLiveKit", "connect", options("url", URL))))
        assertEquals("CONNECT_FAILED", code(web.call("SolumeaLiveKit", "connect",
            options("url", "http://localhost:7880", "token", token("user")))))
        assertFalse(shadowOf(app).nextStartedService?.component?.className == LiveKitCallService::class.java.name)

        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val id = web.send("SolumeaLiveKit", "connect", options("url", URL, "token", token("user")))
        val activity = controller.get()
        // With RECORD_AUDIO denied, connect asks for it. Once the activity holds the request, it
        // is answered with a denial for every permission, and connect rejects with NO_MIC_PERM.
        WebLayer.await { shadowOf(activity).lastRequestedPermission != null }
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertEquals("NO_MIC_PERM", code(web.answer(id)))
    }

    private companion object {
        /**
         * The app and peers share one URL, and the room named in the token puts them in the same
         * room.
         */
        const val URL = "ws://localhost:7880"
    }
}
