/*
 * Picks the selected device if it is listed, else the first built-in one, else null.
 */
package ru.prirorio.voice.capture

object RecordingInputPolicy {
    fun preferredId(
        selectedId: Int?,
        devices: List<RecordingInputDevice>
    ): Int? = devices.firstOrNull { it.id == selectedId }?.id
        ?: devices.firstOrNull(RecordingInputDevice::builtIn)?.id
}
