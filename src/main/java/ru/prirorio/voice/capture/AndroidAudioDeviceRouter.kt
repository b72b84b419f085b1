package ru.prirorio.voice.capture

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager

/** Finds the device that capture is routed to among the inputs the phone lists right now. */
internal class AndroidAudioDeviceRouter(context: Context) {
    private val audioManager = context.getSystemService(AudioManager::class.java)

    fun input(selectedId: Int?): AudioDeviceInfo? {
        val devices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS).toList()
        val id = RecordingInputPolicy.preferredId(
            selectedId,
            devices.map { RecordingInputDevice(it.id, it.type == AudioDeviceInfo.TYPE_BUILTIN_MIC) },
        )
        // Null when the policy returns no id, or an id that matches none of the inputs listed at
        // this moment.
        return devices.firstOrNull { it.id == id }
    }
}
