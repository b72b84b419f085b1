/*
 * Pairs a recovered WAV file with its duration in milliseconds.
 */
package ru.prirorio.voice.capture

import java.io.File

data class RecoveredRecording(
    val wavFile: File,
    val durationMillis: Long
)
