package ru.prirorio.voice.capture

/** A microphone capture opened for one channel count, as the negotiator checks it. */
interface CaptureCandidate {
    /**
     * False when the capture could not be opened for this channel count.
     */
    val isInitialized: Boolean
    val channelCount: Int
    val captureSampleRate: Int
}
