/*
 * Pairs a negotiated capture candidate with a channel count and a stereo fallback flag.
 */
package ru.prirorio.voice.capture

data class NegotiatedCapture<T : CaptureCandidate>(
    val value: T,
    val channelCount: Int,
    val stereoFallback: Boolean,
)
