// Stand-in for AudioTrackSink of the LiveKit Android client's WebRTC build (io.livekit:livekit-android),
// whose native engine cannot load on this JVM; see io/livekit/android/LiveKit.kt.
package livekit.org.webrtc;

import java.nio.ByteBuffer;

/** Receives the 16-bit PCM frames of a remote audio track. */
public interface AudioTrackSink {
    void onData(ByteBuffer audioData, int bitsPerSample, int sampleRate, int numberOfChannels,
                int numberOfFrames, long absoluteCaptureTimestampMs);
}
