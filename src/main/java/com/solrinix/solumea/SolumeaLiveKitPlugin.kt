/*
 * Connects a Capacitor JavaScript layer to a single LiveKit voice room on Android. It exposes
 * plugin methods for connecting, muting, audio routing, data messages and hang-up, and sends room
 * activity back to JS as listener events. Plugin methods do their room work in one Main-thread
 * coroutine scope, so the room, handler, job and device fields change in call order on that
 * thread. A successful connect starts three things that run until teardown: an event collector
 * that maps room events to JS events, a foreground call service with a notification hang-up hook,
 * and a ticker that reports levels about 30 times a second. Remote audio frames are analysed in
 * the sink's own callback into volatile lip-sync values that the ticker reads, and teardown is the
 * one shutdown path used by disconnect, room disconnection, failed connects, notification hang-up
 * and plugin destruction.
 */
package com.solrinix.solumea

import android.content.Intent
import android.util.Base64
import android.util.Log

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import com.twilio.audioswitch.AudioDevice

import io.livekit.android.AudioOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.DataPublishReliability
import io.livekit.android.room.track.RemoteAudioTrack

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.ShortBuffer

import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import livekit.org.webrtc.AudioTrackSink

/**
 * Native Android LiveKit voice call.
 *
 * TypeScript surface (plugin "SolumeaLiveKit"):
 *   connect({url, token}) -> {identity, remoteParticipants}
 *   setMicEnabled({enabled})
 *   getAudioDevices() / selectAudioDevice({deviceId}) -> {devices, selectedId}
 *   sendData({dataBase64, reliable, topic})
 *   disconnect()
 * Events (notifyListeners): lkConnected, lkParticipantConnected,
 *   lkActiveSpeakers {speaking}, lkAudioLevel {level,wide,round,mic} (~30 Hz),
 *   lkAudioDevices {devices,selectedId}, lkData {dataBase64,topic}, lkDisconnected {reason}
 */
@CapacitorPlugin(
    name = "SolumeaLiveKit",
    permissions = [
        Permission(alias = "microphone", strings = [android.Manifest.permission.RECORD_AUDIO]),
        Permission(
            alias = "bluetooth",
            strings = [android.Manifest.permission.BLUETOOTH_CONNECT],
        ),
    ],
)
class SolumeaLiveKitPlugin : Plugin() {

    private val TAG = "SolumeaLK"
    /**
     * SupervisorJob keeps one failing coroutine, such as a failed sendData, from cancelling the
     * others; Dispatchers.Main runs every launched block on the main thread, so they never race
     * each other over the fields below.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Non-null only between a connect that has created a room and the next teardown; the level
     * ticker also uses it as its keep-running flag.
     */
    private var room: Room? = null
    private var audioSwitchHandler: AudioSwitchHandler? = null
    /**
     * eventJob collects room events and levelJob drives the level ticker; teardown cancels and
     * clears both.
     */
    private var eventJob: Job? = null
    private var levelJob: Job? = null

    // Lip-sync features computed from the agent's remote audio frames, read by the level ticker.
    @Volatile private var lastLevel = 0f
    @Volatile private var lastWide = 0f
    @Volatile private var lastRound = 0f

    @PluginMethod
    fun connect(call: PluginCall) {
        val url = call.getString("url")
        val token = call.getString("token")
        if (url.isNullOrEmpty() || token.isNullOrEmpty()) {
            call.reject("url and token are required", "INVALID")
            return
        }
        // Both permissions must already be granted to skip the prompt; a missing Bluetooth grant
        // alone still triggers the request, after which permsCallback lets the call go on without
        // it.
        val micOk = getPermissionState("microphone") == PermissionState.GRANTED
        val btOk = getPermissionState("bluetooth") == PermissionState.GRANTED
        if (micOk && btOk) {
            doConnect(call)
        } else {
            // Single prompt covering mic + Bluetooth; only the mic is required (see permsCallback).
            requestAllPermissions(call, "permsCallback")
        }
    }

    @PermissionCallback
    private fun permsCallback(call: PluginCall) {
        // Mic is what matters for the call; Bluetooth is optional.
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            call.reject("microphone permission is required for a voice call", "NO_MIC_PERM")
            return
        }
        doConnect(call)
    }

    private fun doConnect(call: PluginCall) {
        // url and token are read again because this is also reached from permsCallback with the
        // saved call, so the empty checks repeat the guard in connect for that path.
        val url = call.getString("url") ?: ""
        val token = call.getString("token") ?: ""
        if (url.isEmpty() || token.isEmpty()) {
            call.reject("url and token are required", "INVALID")
            return
        }
        scope.launch {
            // Only one room at a time. A repeated connect replaces the previous call. Checked on
            // Main, where rooms are stored, so an earlier connect that was still queued is replaced too.
            if (room != null) {
                Log.w(TAG, "connect() called while a room already exists — tearing down first")
                // teardown also clears the hang-up hook and stops the call service, which
                // startCallService restarts below once the new connect succeeds.
                teardown()
            }
            try {
                // Audio routing follows what's connected:
                //   • a manually-picked device is kept while it's still connected;
                //   • otherwise (auto, or the picked device went away) routing falls back to auto.
                val handler = AudioSwitchHandler(context.applicationContext).also {
                    audioSwitchHandler = it
                    // Each new handler starts in auto mode, so a pick from an earlier call does
                    // not carry over.
                    manualDeviceId = null
                    // The listener matches the current pick against the reported list by id: with
                    // "bt:Car Kit" picked and that headset gone, manualDeviceId is cleared and JS
                    // is shown "auto"; in every case JS gets a fresh lkAudioDevices event.
                    it.audioDeviceChangeListener = listener@{ available, _ ->
                        val chosen = manualDeviceId
                        if (chosen != null) {
                            if (available.any { d -> idOf(d) == chosen }) {
                                // Picked device still present — keep the user's choice.
                                emit("lkAudioDevices", buildDeviceState())
                                return@listener
                            }
                            manualDeviceId = null   // dropped — fall back to auto from here on
                            Log.d(TAG, "picked device $chosen dropped → reverting to auto")
                        }
                        emit("lkAudioDevices", buildDeviceState())
                    }
                }

                // The handler is passed as the room's audio handler, so audio routing for this
                // room goes through it.
                val newRoom = LiveKit.create(
                    appContext = context.applicationContext,
                    options = RoomOptions(false, false),
                    overrides = LiveKitOverrides(
                        audioOptions = AudioOptions(audioHandler = handler),
                    ),
                )
                // Stored before connect is awaited, so a disconnect or another connect that runs
                // while connect is suspended finds this room and tears it down.
                room = newRoom

                // Launched before the connect call so the collector is already running while the
                // room connects.
                eventJob = scope.launch { collectEvents(newRoom) }

                Log.d(TAG, "connecting to room…")
                newRoom.connect(url, token)
                Log.d(
                    TAG,
                    "connected — local=${newRoom.localParticipant.identity}, " +
                        "remotes=${newRoom.remoteParticipants.size}",
                )

                // Sent to the call service as the "startedAt" extra.
                callStartedAt = System.currentTimeMillis()
                startCallService()
                startLevelTicker(newRoom)

                val result = JSObject()
                // The promise result and the lkConnected event carry the same two fields; a null
                // identity becomes an empty string.
                result.put("identity", newRoom.localParticipant.identity?.value ?: "")
                result.put("remoteParticipants", newRoom.remoteParticipants.size)
                call.resolve(result)

                val payload = JSObject()
                payload.put("identity", newRoom.localParticipant.identity?.value ?: "")
                payload.put("remoteParticipants", newRoom.remoteParticipants.size)
                emit("lkConnected", payload)
            } catch (t: Throwable) {
                Log.e(TAG, "connect failed", t)
                // Clears whatever part of the setup finished, including the stored room and
                // handler, before the promise is rejected.
                teardown()
                call.reject("connect failed: ${t.message}", "CONNECT_FAILED")
            }
        }
    }

    private suspend fun collectEvents(room: Room) {
        try {
            // Runs until the flow ends or the job is cancelled; cancellation by teardown arrives
            // as a CancellationException, which the catch below logs.
            room.events.events.collect { event ->
                when (event) {
                    is RoomEvent.ParticipantConnected -> {
                        Log.d(TAG, "participant connected: ${event.participant.identity?.value}")
                        emit("lkParticipantConnected", JSObject())
                    }

                    is RoomEvent.ActiveSpeakersChanged -> {
                        // True when anyone other than the local participant is among the
                        // active speakers.
                        val localId = room.localParticipant.identity
                        // Identities are compared, not participant objects; when only the local
                        // participant is speaking, or the speaker list is empty, the result is
                        // false.
                        val othersTalking = event.speakers.any { it.identity != localId }
                        val data = JSObject()
                        data.put("speaking", othersTalking)
                        emit("lkActiveSpeakers", data)
                    }

                    is RoomEvent.TrackSubscribed -> {
                        // Tap the remote audio for lip-sync.
                        val track = event.track
                        if (track is RemoteAudioTrack) {
                            Log.d(TAG, "agent audio subscribed — attaching level sink")
                            // A sink is added for every subscribed remote audio track, so with
                            // several such tracks each one writes into the same three lip-sync
                            // fields.
                            attachAudioSink(track)
                        }
                    }

                    is RoomEvent.DataReceived -> {
                        // NO_WRAP gives a single line with no line breaks, matching what sendData
                        // decodes; a null topic is sent as an empty string.
                        val b64 = Base64.encodeToString(event.data, Base64.NO_WRAP)
                        val data = JSObject()
                        data.put("dataBase64", b64)
                        data.put("topic", event.topic ?: "")
                        emit("lkData", data)
                    }

                    is RoomEvent.Disconnected -> {
                        Log.d(TAG, "room disconnected: ${event.reason}")
                        val data = JSObject()
                        data.put("reason", event.reason?.toString() ?: "")
                        // The event goes out before teardown; teardown cancels eventJob, which is
                        // this collector, so collection stops at its next suspension point.
                        emit("lkDisconnected", data)
                        teardown()
                    }

                    else -> Unit
                }
            }
        } catch (t: Throwable) {
            Log.e(TAG, "event collection ended", t)
        }
    }

    @PluginMethod
    fun setMicEnabled(call: PluginCall) {
        // A missing enabled defaults to true, so a bare call turns the mic on.
        val enabled = call.getBoolean("enabled", true) ?: true
        // The room is captured before launching, so the change applies to the room current at call
        // time even if a later connect replaces it.
        val r = room
        if (r == null) {
            call.reject("not connected", "NO_ROOM")
            return
        }
        scope.launch {
            try {
                r.localParticipant.setMicrophoneEnabled(enabled)
                Log.d(TAG, "mic enabled=$enabled")
                call.resolve()
            } catch (t: Throwable) {
                Log.e(TAG, "setMicEnabled failed", t)
                call.reject("setMicEnabled failed: ${t.message}", "MIC_FAILED")
            }
        }
    }

    // Stable ids for the devices reported to JS.
    private fun idOf(d: AudioDevice): String {
        // Bluetooth ids include the device name, for example "bt:Car Kit", while each other kind
        // has one fixed id; two headsets with the same name share an id, and selection takes the
        // first match.
        return when (d) {
            is AudioDevice.BluetoothHeadset -> "bt:" + d.name
            is AudioDevice.WiredHeadset -> "wired"
            is AudioDevice.Speakerphone -> "speaker"
            is AudioDevice.Earpiece -> "earpiece"
        }
    }

    /**
     * Sent as "kind" beside idOf's id, so JS can group Bluetooth devices without parsing the "bt:"
     * prefix.
     */
    private fun kindOf(d: AudioDevice): String {
        return when (d) {
            is AudioDevice.BluetoothHeadset -> "bluetooth"
            is AudioDevice.WiredHeadset -> "wired"
            is AudioDevice.Speakerphone -> "speaker"
            is AudioDevice.Earpiece -> "earpiece"
        }
    }

    // Latest concrete pick the user made this call ("bt:…"/"wired"/"speaker"/"earpiece"),
    // or null = auto. Used to revert when the picked device disconnects.
    private var manualDeviceId: String? = null

    private fun buildDeviceState(): JSObject {
        // The list always begins with a synthetic "auto" entry, followed by the handler's
        // available devices in the handler's order; with no handler only "auto" is returned.
        val devices = JSArray()
        val auto = JSObject()
        auto.put("id", "auto")
        auto.put("name", "")
        auto.put("kind", "auto")
        devices.put(auto)
        for (d in audioSwitchHandler?.availableAudioDevices ?: emptyList()) {
            val o = JSObject()
            o.put("id", idOf(d))
            o.put("name", d.name)
            o.put("kind", kindOf(d))
            devices.put(o)
        }
        val out = JSObject()
        out.put("devices", devices)
        // A concrete pick while it's connected, else "auto".
        out.put("selectedId", manualDeviceId ?: "auto")
        return out
    }

    @PluginMethod
    fun getAudioDevices(call: PluginCall) {
        // Without a handler, either before any call or after teardown, the auto-only state is
        // built inline and resolved at once instead of on the scope.
        val handler = audioSwitchHandler
        if (handler == null) {
            val out = JSObject()
            val devices = JSArray()
            val auto = JSObject()
            auto.put("id", "auto")
            auto.put("name", "")
            auto.put("kind", "auto")
            devices.put(auto)
            out.put("devices", devices)
            out.put("selectedId", "auto")
            call.resolve(out)
            return
        }
        scope.launch { call.resolve(buildDeviceState()) }
    }

    @PluginMethod
    fun selectAudioDevice(call: PluginCall) {
        // A missing deviceId is treated as a request for auto routing.
        val deviceId = call.getString("deviceId") ?: "auto"
        val handler = audioSwitchHandler
        if (handler == null) {
            call.reject("not connected", "NO_ROOM")
            return
        }
        scope.launch {
            try {
                if (deviceId == "auto") {
                    manualDeviceId = null
                    // Back to auto-routing: select the current top device, then null, so
                    // the route is re-evaluated against what's connected now.
                    val top = handler.availableAudioDevices.firstOrNull()
                    if (top != null) handler.selectDevice(top)
                    handler.selectDevice(null)
                    Log.d(TAG, "audio device → auto (re-routed to ${top?.name ?: "none"})")
                } else {
                    // Only devices present right now can be picked; an unknown or gone id leaves
                    // manualDeviceId and routing unchanged, and the promise still resolves with
                    // the current state rather than rejecting.
                    val device = handler.availableAudioDevices.firstOrNull { idOf(it) == deviceId }
                    if (device != null) {
                        manualDeviceId = deviceId
                        handler.selectDevice(device)
                        Log.d(TAG, "audio device → $deviceId (${device.name})")
                    } else {
                        // Not currently connected — ignore and keep the current choice.
                        Log.w(TAG, "device $deviceId not available; selection ignored")
                    }
                }
                call.resolve(buildDeviceState())
            } catch (t: Throwable) {
                Log.e(TAG, "selectAudioDevice failed", t)
                call.reject("selectAudioDevice failed: ${t.message}", "DEVICE_FAILED")
            }
        }
    }

    @PluginMethod
    fun sendData(call: PluginCall) {
        val b64 = call.getString("dataBase64")
        // reliable defaults to true; a missing topic is passed on as null.
        val reliable = call.getBoolean("reliable", true) ?: true
        val topic = call.getString("topic")
        val r = room
        // Only a missing dataBase64 or a missing room is rejected here; base64 that cannot be
        // decoded throws inside the coroutine and is rejected as SEND_FAILED.
        if (b64 == null || r == null) {
            call.reject("bad args or not connected", "INVALID")
            return
        }
        scope.launch {
            try {
                val bytes = Base64.decode(b64, Base64.NO_WRAP)
                r.localParticipant.publishData(
                    data = bytes,
                    reliability = if (reliable) DataPublishReliability.RELIABLE
                    else DataPublishReliability.LOSSY,
                    topic = topic,
                )
                call.resolve()
            } catch (t: Throwable) {
                Log.e(TAG, "sendData failed", t)
                call.reject("sendData failed: ${t.message}", "SEND_FAILED")
            }
        }
    }

    @PluginMethod
    fun disconnect(call: PluginCall) {
        Log.d(TAG, "disconnect() requested")
        // Resolves even when no call is active. Runs on Main, after any connect queued before it.
        scope.launch {
            // With no room, teardown still resets the fields and stops the service, and the
            // promise resolves.
            teardown()
            call.resolve()
        }
    }

    // ---- Agent-audio lip-sync ------------------------------------------------------

    /** Attach a PCM sink so we get the agent's decoded audio and can derive lip-sync
     *  features. Best-effort: if attaching fails it is only logged. */
    private fun attachAudioSink(track: RemoteAudioTrack) {
        try {
            // Only the sample width, channel count and frame count are forwarded; the sample rate
            // and the last argument are ignored.
            track.addSink(AudioTrackSink { audioData, bitsPerSample, _, numberOfChannels, numberOfFrames, _ ->
                analyzeFrame(audioData, bitsPerSample, numberOfChannels, numberOfFrames)
            })
        } catch (t: Throwable) {
            Log.w(TAG, "audio sink attach failed — lip-sync will be flat on native", t)
        }
    }

    /** 16-bit PCM → RMS loudness + zero-crossing rate. "level" = loudness,
     *  "wide" ≈ brighter sound, "round" ≈ darker sound, both scaled by level. */
    private fun analyzeFrame(buf: ByteBuffer, bitsPerSample: Int, channels: Int, frames: Int) {
        // A frame with any sample width other than 16 bits, or with no frames, leaves the last
        // values as they were, so the ticker keeps reporting the previous frame's features.
        if (bitsPerSample != 16 || frames <= 0) return
        // The buffer's limit, not frames, bounds the loop below.
        val sb: ShortBuffer = buf.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // Stepping by the channel count reads only the first channel of interleaved samples: a
        // stereo buffer of 480 frames holds 960 shorts, and the loop visits 480 of them.
        val ch = if (channels <= 1) 1 else channels
        var sumSq = 0.0
        var crossings = 0
        var count = 0
        var prev = 0
        var i = 0
        while (i < sb.limit()) {
            val s = sb.get(i).toInt()
            val n = s / 32768.0
            sumSq += n * n
            // A crossing is a sign change between two visited samples, with zero counted as
            // positive; the first sample has no predecessor and never counts.
            if (count > 0 && ((s >= 0) != (prev >= 0))) crossings++
            prev = s
            count++
            i += ch
        }
        if (count == 0) return
        val rms = Math.sqrt(sumSq / count).toFloat()
        val zcr = crossings.toFloat() / count          // proxy for spectral brightness
        // An RMS of 0.1 gives level 0.5, and an RMS of 0.2 or more saturates at 1; a crossing rate
        // of 0.25 or more saturates bright at 1.
        val level = min(1f, rms * 5f)
        val bright = min(1f, zcr * 4f)
        // crossfade bright → "wide", dark → "round"
        val wide = clamp01((bright - 0.35f) / 0.40f)
        val round = clamp01((0.35f - bright) / 0.30f)
        lastLevel = level
        // Multiplying by level makes both shape values fall to 0 during silence.
        lastWide = level * wide
        lastRound = level * round
    }

    private fun startLevelTicker(r: Room) {
        // Cancels any earlier ticker so only one loop emits at a time.
        levelJob?.cancel()
        levelJob = scope.launch {
            // room is checked on every pass, so a teardown that nulls it also ends the loop even
            // if the cancellation has not yet taken effect.
            while (isActive && room != null) {
                // A failed read of the local level reports 0 instead of ending the loop.
                val mic = try {
                    // Local mic level.
                    r.localParticipant.audioLevel
                } catch (_: Throwable) { 0f }
                val data = JSObject()
                data.put("level", lastLevel)
                data.put("wide", lastWide)
                data.put("round", lastRound)
                // The mic level is boosted by 1.4 and capped at 1: 0.5 becomes 0.7, and anything
                // from about 0.72 up becomes 1.
                data.put("mic", min(1f, mic * 1.4f))
                emit("lkAudioLevel", data)
                // 33 ms between passes gives about 30 events per second, a little fewer once each
                // pass's own time is added.
                delay(33)       // ~30 Hz
            }
        }
    }

    // ---- Call lifecycle ------------------------------------------------------------

    private var callStartedAt: Long = 0L

    private fun teardown() {
        // The hook is cleared first so the notification can no longer reach this plugin once
        // shutdown starts.
        LiveKitCallService.setHangupHook(null)
        // Errors from cancelling and from disconnecting are swallowed so the remaining cleanup
        // steps always run.
        try { levelJob?.cancel() } catch (_: Throwable) {}
        try { eventJob?.cancel() } catch (_: Throwable) {}
        levelJob = null
        eventJob = null
        audioSwitchHandler = null
        manualDeviceId = null
        callStartedAt = 0L
        lastLevel = 0f; lastWide = 0f; lastRound = 0f
        // room is nulled before disconnect is called, so any later teardown finds no room and does
        // not disconnect it a second time.
        val r = room
        room = null
        if (r != null) {
            try { r.disconnect() } catch (_: Throwable) {}
        }
        stopCallService()
    }

    /** Start the call foreground service. The hang-up hook lets the service's notification
     *  end the call through this plugin. */
    private fun startCallService() {
        try {
            // The hook is set before the service starts so its notification can end the call as
            // soon as it appears.
            LiveKitCallService.setHangupHook { hangupFromNotification() }
            val intent = Intent(context, LiveKitCallService::class.java)
                .putExtra("startedAt", callStartedAt)
            // Any failure here is only logged, and the call goes on without the service.
            context.startForegroundService(intent)
        } catch (t: Throwable) {
            Log.w(TAG, "could not start call foreground service", t)
        }
    }

    private fun hangupFromNotification() {
        // Reports the hang-up to JS as lkDisconnected with reason "notification_hangup", the same
        // event a room disconnection sends, and then tears down.
        val data = JSObject()
        data.put("reason", "notification_hangup")
        emit("lkDisconnected", data)
        teardown()
    }

    private fun stopCallService() {
        try {
            // Stopping is attempted even when no service was started; failures are ignored.
            context.stopService(Intent(context, LiveKitCallService::class.java))
        } catch (_: Throwable) {}
    }

    private fun emit(name: String, data: JSObject) {
        // Listener failures are logged and never reach the room, sink or ticker code that emits.
        try { notifyListeners(name, data) } catch (t: Throwable) {
            Log.w(TAG, "emit $name failed", t)
        }
    }

    override fun handleOnDestroy() {
        super.handleOnDestroy()
        // teardown runs before the scope is cancelled; once the scope is cancelled, nothing
        // launched on it runs any more.
        teardown()
        try { scope.cancel() } catch (_: Throwable) {}
    }

    /**
     * Used by analyzeFrame to keep wide and round in the range 0 to 1.
     */
    private fun clamp01(v: Float): Float = if (v > 1f) 1f else if (v < 0f) 0f else v
}
