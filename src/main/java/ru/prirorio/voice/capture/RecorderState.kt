/*
 * Models the capture lifecycle as four states, each carrying the capture mode; Failed may keep the
 * raw PCM file so a take can still be recovered.
 */
package ru.prirorio.voice.capture

import java.io.File

sealed interface RecorderState {
    data class Idle(val captureMode: CaptureMode) : RecorderState

    data class Recording(
        val captureMode: CaptureMode,
        val startedAtMillis: Long,
        val pcmFile: File
    ) : RecorderState

    data class Ready(
        val captureMode: CaptureMode,
        val wavFile: File,
        val durationMillis: Long
    ) : RecorderState

    data class Failed(
        val captureMode: CaptureMode,
        val message: String,
        val recoverablePcm: File?
    ) : RecorderState
}
