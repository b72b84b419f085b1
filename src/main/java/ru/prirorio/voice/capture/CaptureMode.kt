/*
 * Pairs an audio source with a display label and a verification flag.
 */
package ru.prirorio.voice.capture

data class CaptureMode(
    val audioSource: Int,
    val label: String,
    val verifiedUnprocessed: Boolean,
)
