/*
 * Passes a nullable audio output device id to selectAudioOutput; a null id is forwarded as is.
 */
package ru.prirorio.voice

import ru.prirorio.voice.ui.RecorderViewModel

internal class SelectAudioOutputReference(private val receiver: RecorderViewModel) : (Int?) -> Unit {
    override fun invoke(deviceId: Int?) {
        receiver.selectAudioOutput(deviceId)
    }
}
