// Stand-in for the LiveKit Android client (io.livekit:livekit-android): its WebRTC engine is native
// Android code that cannot load on this JVM, and no LiveKit server can be had here. Rooms are kept
// in this process (see room/Room.kt); only the members that the app calls are here.
package io.livekit.android

import android.content.Context
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.room.Room

class RoomOptions(val adaptiveStream: Boolean = false, val dynacast: Boolean = false)

class AudioOptions(val audioHandler: AudioSwitchHandler? = null)

class LiveKitOverrides(val audioOptions: AudioOptions? = null)

object LiveKit {
    fun create(
        appContext: Context,
        options: RoomOptions = RoomOptions(),
        overrides: LiveKitOverrides = LiveKitOverrides(),
    ): Room = Room(overrides.audioOptions?.audioHandler)
}
