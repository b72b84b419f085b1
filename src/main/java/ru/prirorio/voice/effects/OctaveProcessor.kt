/*
 * Wraps a native octave-shift effect from voice_dsp through an opaque handle and processes stereo
 * interleaved floats in place. The processor does nothing until configure sets a mix above zero,
 * because the mix starts at 0 and processInterleaved skips the native call at zero mix. close
 * releases the handle, after which every other call fails its check.
 */
package ru.prirorio.voice.effects

import java.io.Closeable

class OctaveProcessor(sampleRate: Int) : Closeable {
    private var handle = nativeCreate(sampleRate)
    /**
     * The latency is read once, at construction.
     */
    private val processingLatency: Int = nativeLatency(handle)
    /** Processing latency; it disappears immediately at zero mix. */
    val latencyFrames: Int get() = if (mix > 0f) processingLatency else 0
    private var mix = 0f
    private var direction = 1

    fun configure(direction: Int, mix: Float) {
        require(direction == -1 || direction == 1)
        require(mix.isFinite() && mix in 0f..1f)
        check(handle != 0L)
        // Native state is cleared when the effect turns on from zero mix or the direction flips.
        // Changing only the mix keeps the state.
        if ((this.mix == 0f && mix > 0f) || this.direction != direction) nativeReset(handle)
        this.direction = direction
        this.mix = mix
        nativeConfigure(handle, direction, mix)
    }

    fun processInterleaved(samples: FloatArray) {
        // Samples come in left/right pairs, so 512 floats means 256 frames.
        require(samples.size % 2 == 0)
        check(handle != 0L)
        if (mix > 0f && samples.isNotEmpty()) nativeProcess(handle, samples, samples.size / 2)
    }

    fun reset() { check(handle != 0L); nativeReset(handle) }
    /**
     * Repeated calls are harmless, since the handle is zeroed after the first.
     */
    override fun close() { if (handle != 0L) { nativeClose(handle); handle = 0L } }

    private external fun nativeCreate(sampleRate: Int): Long
    private external fun nativeClose(handle: Long)
    private external fun nativeReset(handle: Long)
    private external fun nativeConfigure(handle: Long, direction: Int, mix: Float)
    private external fun nativeLatency(handle: Long): Int
    private external fun nativeProcess(handle: Long, samples: FloatArray, frames: Int)

    companion object { init { System.loadLibrary("voice_dsp") } }
}
