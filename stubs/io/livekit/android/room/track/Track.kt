// Stand-in for the LiveKit Android client's tracks (see ../../LiveKit.kt).
package io.livekit.android.room.track

import livekit.org.webrtc.AudioTrackSink
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList

enum class DataPublishReliability { RELIABLE, LOSSY }

open class Track

/** Another participant's microphone, as one subscriber receives it. */
class RemoteAudioTrack internal constructor() : Track() {
    private val sinks = CopyOnWriteArrayList<AudioTrackSink>()

    fun addSink(sink: AudioTrackSink) {
        sinks.add(sink)
    }

    internal fun deliver(pcm: ByteBuffer, sampleRate: Int, frames: Int) {
        for (sink in sinks) sink.onData(pcm.duplicate(), 16, sampleRate, 1, frames, System.currentTimeMillis())
    }
}
