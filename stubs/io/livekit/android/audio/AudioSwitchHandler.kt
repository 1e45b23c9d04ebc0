// Stand-in for the LiveKit Android client's audio handler (see ../LiveKit.kt): hands the device list
// and the selection on to the real com.twilio:audioswitch while the room is connected.
package io.livekit.android.audio

import android.content.Context
import com.twilio.audioswitch.AudioDevice
import com.twilio.audioswitch.AudioSwitch

class AudioSwitchHandler(private val context: Context) {

    var audioDeviceChangeListener: ((List<AudioDevice>, AudioDevice?) -> Unit)? = null

    private var audioSwitch: AudioSwitch? = null

    val availableAudioDevices: List<AudioDevice>
        get() = audioSwitch?.availableAudioDevices ?: emptyList()

    /** Called by the room when it connects. */
    fun start() {
        if (audioSwitch != null) return
        audioSwitch = AudioSwitch(context).also {
            it.start { devices, selected -> audioDeviceChangeListener?.invoke(devices, selected) }
            it.activate()
        }
    }

    /** Called by the room when it disconnects. */
    fun stop() {
        audioSwitch?.stop()
        audioSwitch = null
    }

    /** null leaves the choice to the switch's own preference order. */
    fun selectDevice(device: AudioDevice?) {
        audioSwitch?.selectDevice(device)
    }
}
