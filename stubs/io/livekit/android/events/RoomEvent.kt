// Stand-in for the LiveKit Android client's room events (see ../LiveKit.kt).
package io.livekit.android.events

import io.livekit.android.room.Participant
import io.livekit.android.room.RemoteParticipant
import io.livekit.android.room.track.Track
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * These events carry no room, unlike the LiveKit client, whose RoomEvent subclasses each take the
 * room they came from.
 */
sealed class RoomEvent {
    class ParticipantConnected(val participant: RemoteParticipant) : RoomEvent()
    class ActiveSpeakersChanged(val speakers: List<Participant>) : RoomEvent()
    class TrackSubscribed(val track: Track, val participant: RemoteParticipant) : RoomEvent()
    class DataReceived(val data: ByteArray, val participant: RemoteParticipant, val topic: String?) : RoomEvent()
    class Disconnected(val reason: String?) : RoomEvent()
}

/** A room's events; emitting never blocks, from any thread. */
class EventBus {
    private val flow = MutableSharedFlow<RoomEvent>(
        extraBufferCapacity = 256,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    val events: SharedFlow<RoomEvent> = flow

    internal fun emit(event: RoomEvent) {
        flow.tryEmit(event)
    }
}
