// Stand-in for the LiveKit Android client's Room and participants (see ../LiveKit.kt). Rooms are kept
// in this process, keyed by server URL and the room that the token names; the others in the same
// room are the remote participants. The microphone is read through android.media.AudioRecord.
package io.livekit.android.room

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.EventBus
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.track.DataPublishReliability
import io.livekit.android.room.track.RemoteAudioTrack
import org.json.JSONObject
import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import kotlin.concurrent.thread
import kotlin.math.max
import kotlin.math.sqrt

class Room internal constructor(private val audioHandler: AudioSwitchHandler?) {

    val events = EventBus()
    val localParticipant = LocalParticipant(this)

    /** How this participant appears to the others in its room; set on connect. */
    internal var asRemote: RemoteParticipant? = null
    private var key: String? = null

    val remoteParticipants: Map<Participant.Identity, RemoteParticipant>
        get() = others().associate { it.localParticipant.identity!! to it.asRemote!! }

    /** Joins the room that the token names: a JWT whose payload gives sub and video.room. */
    suspend fun connect(url: String, token: String) {
        val scheme = URI(url).scheme
        require(scheme == "ws" || scheme == "wss") { "not a ws(s) URL: $url" }
        val parts = token.split('.')
        require(parts.size == 3) { "token is not a JWT" }
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(parts[1])))
        val identity = Participant.Identity(claims.getString("sub"))
        val roomName = claims.getJSONObject("video").getString("room")
        check(key == null) { "already connected" }

        localParticipant.identity = identity
        asRemote = RemoteParticipant(identity)
        audioHandler?.start()
        val joined = synchronized(rooms) {
            key = "$url#$roomName"
            val members = rooms.getOrPut(key!!) { mutableListOf() }
            members.toList().also { members.add(this) }
        }
        for (other in joined) {
            other.events.emit(RoomEvent.ParticipantConnected(asRemote!!))
            if (other.localParticipant.micOn) other.localParticipant.subscribe(this)
        }
    }

    fun disconnect() {
        if (key == null) return
        localParticipant.setMicrophone(false)
        synchronized(rooms) {
            rooms[key!!]?.remove(this)
            key = null
        }
        audioHandler?.stop()
        // The reason is the plain string CLIENT_INITIATED; the LiveKit client gives a
        // DisconnectReason enum value here instead.
        events.emit(RoomEvent.Disconnected("CLIENT_INITIATED"))
    }

    internal fun others(): List<Room> = synchronized(rooms) {
        key?.let { rooms[it] }?.filter { it !== this } ?: emptyList()
    }

    /** Tells every member, this one too, who is speaking now. */
    internal fun speakersChanged() {
        val members = synchronized(rooms) { key?.let { rooms[it]?.toList() } } ?: return
        val speaking = members.filter { it.localParticipant.speaking }
        for (viewer in members) {
            val speakers = speaking.map { if (it === viewer) it.localParticipant else it.asRemote!! }
            viewer.events.emit(RoomEvent.ActiveSpeakersChanged(speakers))
        }
    }

    private companion object {
        val rooms = HashMap<String, MutableList<Room>>()
    }
}

open class Participant {
    data class Identity(val value: String)

    var identity: Identity? = null
        internal set
}

class RemoteParticipant internal constructor(identity: Identity) : Participant() {
    init {
        this.identity = identity
    }
}

class LocalParticipant internal constructor(private val room: Room) : Participant() {

    /** RMS level, 0 to 1, of this participant's own microphone. */
    @Volatile var audioLevel = 0f
        private set

    @Volatile internal var micOn = false
        private set
    @Volatile internal var speaking = false
        private set
    private var capture: Thread? = null
    // One track per subscriber, each with that subscriber's sinks.
    private val tracks = HashMap<Room, RemoteAudioTrack>()

    suspend fun setMicrophoneEnabled(enabled: Boolean) {
        check(room.asRemote != null) { "not connected" }
        setMicrophone(enabled)
    }

    suspend fun publishData(
        data: ByteArray,
        reliability: DataPublishReliability = DataPublishReliability.RELIABLE,
        topic: String? = null,
    ) {
        val from = checkNotNull(room.asRemote) { "not connected" }
        // reliability is ignored and every other member gets each packet, whereas the LiveKit
        // client sends LOSSY data over a channel that may drop it.
        for (other in room.others()) other.events.emit(RoomEvent.DataReceived(data.copyOf(), from, topic))
    }

    internal fun setMicrophone(enabled: Boolean) {
        if (enabled == micOn) return
        micOn = enabled
        if (enabled) {
            room.others().forEach { subscribe(it) }
            capture = thread(name = "livekit-mic") { record() }
        } else {
            capture?.join()
            capture = null
            synchronized(tracks) { tracks.clear() }
            audioLevel = 0f
            setSpeaking(false)
        }
    }

    internal fun subscribe(subscriber: Room) {
        val track = RemoteAudioTrack()
        synchronized(tracks) { tracks[subscriber] = track }
        subscriber.events.emit(RoomEvent.TrackSubscribed(track, room.asRemote!!))
    }

    private fun record() {
        val frames = SAMPLE_RATE / 100 // 10 ms
        val recorder = AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), frames * 8),
        )
        val samples = ShortArray(frames)
        try {
            recorder.startRecording()
            while (micOn) {
                val n = recorder.read(samples, 0, frames)
                if (n <= 0) break
                val pcm = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN)
                pcm.asShortBuffer().put(samples, 0, n)
                var sumSq = 0.0
                for (i in 0 until n) sumSq += (samples[i] / 32768.0).let { it * it }
                audioLevel = sqrt(sumSq / n).toFloat()
                for (track in synchronized(tracks) { tracks.values.toList() }) track.deliver(pcm, SAMPLE_RATE, n)
                setSpeaking(audioLevel > SILENCE_LEVEL)
            }
        } finally {
            recorder.release()
        }
    }

    private fun setSpeaking(now: Boolean) {
        if (speaking == now) return
        speaking = now
        room.speakersChanged()
    }

    private companion object {
        const val SAMPLE_RATE = 48000
        // Below this RMS level (-40 dBFS) a frame counts as silent.
        const val SILENCE_LEVEL = 0.01f
    }
}
