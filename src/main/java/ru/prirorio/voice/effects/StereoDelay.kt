/*
 * Adds a ping-pong echo to interleaved stereo float PCM in place. configure checks the parameters,
 * allocates the two circular buffers on the first nonzero mix, and arms a 256-frame crossfade when
 * the delay length changes. processInterleaved does nothing until the buffers exist. tailFrames
 * estimates how long echoes stay audible after input ends.
 */
package ru.prirorio.voice.effects

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.ln

/**
 * Стерео-задержка с перекрёстной обратной связью (пинг-понг) и сглаживанием хвоста.
 */
internal class StereoDelay(private val sampleRate: Int) {
    init { require(8000 <= sampleRate && sampleRate <= 192000) }

    private var left: FloatArray? = null
    private var right: FloatArray? = null
    private var write = 0
    private var delayFrames = 1
    private var previousDelayFrames = 1
    private var tapCrossfadeRemaining = 0
    private var feedback = 0f
    private var damping = 0f
    private var lowLeft = 0f
    private var lowRight = 0f
    private var mixCurrent = 0f
    private var mixTarget = 0f

    fun configure(timeMs: Float, feedback: Float, mix: Float, damping: Float) {
        require(timeMs in 80f..800f && feedback in 0f..0.55f && mix in 0f..0.5f && damping in 0f..1f)
        // Delay length in frames; for example, 250 ms at 48000 Hz gives 12000.
        val target = (timeMs * sampleRate / 1000f).toInt().coerceAtLeast(1)
        if (left == null && mix > 0f) {
            // Each buffer holds one second of frames plus the first delay, which is more than any
            // allowed delay of up to 800 ms, so any later delay change still fits without
            // reallocating.
            left = FloatArray(sampleRate + target + 2)
            right = FloatArray(sampleRate + target + 2)
            delayFrames = target
            previousDelayFrames = target
        } else if (target != delayFrames) {
            previousDelayFrames = delayFrames
            delayFrames = target
            tapCrossfadeRemaining = 256
        }
        this.feedback = feedback
        this.damping = damping
        mixTarget = mix
    }

    fun processInterleaved(pcm: FloatArray) {
        require(pcm.size % 2 == 0)
        val left = left ?: return
        val right = right ?: return
        val size = left.size
        // This is a one-pole smoothing coefficient of 0.95 with no damping and 0.05 at full
        // damping, so more damping darkens each repeat.
        val lowpass = 0.95f - damping * 0.9f
        for (index in 0 until pcm.size step 2) {
            var read = (write - delayFrames + size) % size
            var delayedLeft = left[read]
            var delayedRight = right[read]
            if (tapCrossfadeRemaining > 0) {
                val oldRead = (write - previousDelayFrames + size) % size
                // The weight of the new tap rises from 0 to 255/256 over the crossfade.
                val blend = 1f - tapCrossfadeRemaining.toFloat() / 256f
                delayedLeft = delayedLeft * blend + left[oldRead] * (1f - blend)
                delayedRight = delayedRight * blend + right[oldRead] * (1f - blend)
                tapCrossfadeRemaining -= 1
            }
            lowLeft += (delayedLeft - lowLeft) * lowpass
            lowRight += (delayedRight - lowRight) * lowpass
            // Each channel stores its input plus the other channel's filtered echo, so repeats
            // alternate sides, and clamping to ±2 bounds the feedback level.
            left[write] = (pcm[index] + lowRight * feedback).coerceIn(-2f, 2f)
            right[write] = (pcm[index + 1] + lowLeft * feedback).coerceIn(-2f, 2f)
            // The mix moves 5% of the remaining gap each frame, so changes glide instead of
            // jumping.
            mixCurrent += (mixTarget - mixCurrent) * 0.05f
            pcm[index] += lowLeft * mixCurrent
            pcm[index + 1] += lowRight * mixCurrent
            write = if (write + 1 == size) 0 else write + 1
        }
        // Once mixing is off, a mix that has decayed below 1e-5 is snapped to exactly zero.
        if (mixTarget == 0f && abs(mixCurrent) < 1e-5f) mixCurrent = 0f
    }

    fun reset() {
        left?.fill(0f)
        right?.fill(0f)
        write = 0
        lowLeft = 0f
        lowRight = 0f
        // After a reset the mix takes its target at once instead of ramping toward it.
        mixCurrent = mixTarget
        tapCrossfadeRemaining = 0
    }

    val tailFrames: Long get() = if (mixTarget <= 0f) 0L else {
        // This counts the repeats needed for feedback to decay below 0.001. Feedback 0.5 gives
        // ceil(9.97) = 10, so a 12000-frame delay yields 120000 tail frames, capped at eight
        // seconds.
        val repeats = if (feedback < 0.01f) 1 else ceil(ln(0.001f) / ln(feedback)).toInt().coerceAtLeast(1)
        (delayFrames.toLong() * repeats).coerceAtMost(sampleRate.toLong() * 8L)
    }
}
