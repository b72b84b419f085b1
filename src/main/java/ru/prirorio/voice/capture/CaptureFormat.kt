/*
 * Describes 48 kHz 16-bit PCM capture in mono or stereo, rejecting any other values at
 * construction.
 */
package ru.prirorio.voice.capture

data class CaptureFormat(
    val sampleRate: Int = 48_000,
    val channelCount: Int,
    val bitsPerSample: Int = 16,
) {
    init {
        require(sampleRate == 48_000) { "Only 48 kHz capture metadata is supported" }
        require(channelCount in 1..2) { "Only mono or stereo capture metadata is supported" }
        require(bitsPerSample == 16) { "Only PCM 16-bit capture metadata is supported" }
    }

    /**
     * Stereo gives 2 * 16 / 8 = 4 bytes per frame.
     */
    val bytesPerFrame: Int
        get() = channelCount * bitsPerSample / 8
}
