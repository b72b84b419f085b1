/*
 * Holds three lists: recovered recordings, invalid PCM files and active PCM files.
 */
package ru.prirorio.voice.capture

import java.io.File

data class RecordingRecoveryReport(
    val recovered: List<RecoveredRecording>,
    val invalidPcmFiles: List<File>,
    val activePcmFiles: List<File>
)
