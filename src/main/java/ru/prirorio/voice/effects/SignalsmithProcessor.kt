/*
 * Wraps a native reverb or limiter instance from voice_dsp, chosen by the limiter flag at
 * creation. The configure methods forward settings to it, processInterleaved processes interleaved
 * frames in place, and tail, latency and gain reduction are read back from the native side. close
 * releases the handle once, and finalize calls close when the object is collected without having
 * been closed.
 */
package ru.prirorio.voice.effects

import java.io.Closeable

class SignalsmithProcessor(sampleRate: Int, limiter: Boolean = false) : Closeable {
    private var handle: Long = nativeCreate(sampleRate, limiter)
    val tailFrames: Int get() = nativeTail(handle)
    val latencyFrames: Int get() = nativeLatency(handle)
    /**
     * Returns 0 after close instead of calling native code.
     */
    val gainReductionDb: Float get() = if (handle != 0L) nativeReduction(handle) else 0f

    fun configureReverb(mix: Float, roomSize: Float, decaySeconds: Float) {
        check(handle != 0L)
        nativeSettings(handle, mix, roomSize, decaySeconds)
    }

    fun configureLimiter(inputGainDb: Float, enabled: Boolean) {
        check(handle != 0L)
        nativeLimiterSettings(handle, inputGainDb, enabled)
    }

    /**
     * The frame count defaults to half the array length, so 1024 floats give 512 stereo frames. A
     * smaller count processes only the start of the array.
     */
    fun processInterleaved(samples: FloatArray, frames: Int = samples.size / 2) {
        check(handle != 0L)
        nativeProcess(handle, samples, frames)
    }

    fun reset() { check(handle != 0L); nativeReset(handle) }

    override fun close() {
        if (handle != 0L) {
            nativeClose(handle)
            handle = 0L
        }
    }

    /**
     * Because close zeroes the handle, a finalize after an explicit close does nothing.
     */
    protected fun finalize() = close()

    private external fun nativeCreate(rate: Int, limiter: Boolean): Long
    private external fun nativeClose(handle: Long)
    private external fun nativeSettings(handle: Long, mix: Float, room: Float, decay: Float)
    private external fun nativeLimiterSettings(handle: Long, driveDb: Float, enabled: Boolean)
    private external fun nativeReset(handle: Long)
    private external fun nativeProcess(handle: Long, samples: FloatArray, frames: Int)
    private external fun nativeTail(handle: Long): Int
    private external fun nativeLatency(handle: Long): Int
    private external fun nativeReduction(handle: Long): Float

    companion object {
        /**
         * Loads the library when the companion is first initialized, before any native call.
         */
        init { System.loadLibrary("voice_dsp") }
    }
}
