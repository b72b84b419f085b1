/*
 * Synthesizes two click waveforms once and adds them into interleaved 16-bit stereo blocks at beat
 * positions counted in absolute frames from frame 0, so consecutive blocks line up without shared
 * state. beatStartFrames and mix use the same beat arithmetic: start one beat before the block and
 * step forward until a beat reaches the block end.
 */
package ru.prirorio.voice.playback

import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.roundToInt
import kotlin.math.sin

/** Синтезирует клик метронома и подмешивает его прямо в PCM-поток. */
internal object PcmMetronome {
    private const val SAMPLE_RATE = 48_000
    /**
     * A beat lasts this value divided by bpm * denominator frames; for example, 120 bpm over 4
     * gives 11,520,000 / 480 = 24,000 frames.
     */
    private const val BEAT_FRAME_NUMERATOR = SAMPLE_RATE.toLong() * 60L * 4L
    private val accentClick = createClick(frequencyHz = 1_360.0, peak = 30_000.0, lengthFrames = 672)
    private val regularClick = createClick(frequencyHz = 880.0, peak = 22_000.0, lengthFrames = 768)

    internal fun beatStartFrames(
        startFrame: Long,
        frameCount: Int,
        settings: MetronomeSettings,
    ): LongArray {
        require(startFrame >= 0 && frameCount >= 0)
        if (frameCount == 0) return LongArray(0)
        val ticksPerWholeNote = settings.bpm.toLong() * settings.denominator
        val endFrameExclusive = Math.addExact(startFrame, frameCount.toLong())
        // Floor of the beat index at startFrame, minus one; the startFrame check below then keeps
        // only beats inside [startFrame, endFrameExclusive).
        var beatIndex = ((Math.multiplyExact(startFrame, ticksPerWholeNote) / BEAT_FRAME_NUMERATOR - 1L)
            .coerceAtLeast(0L))
        val frames = mutableListOf<Long>()
        while (true) {
            val beatFrame = beatStartFrame(beatIndex, ticksPerWholeNote)
            if (beatFrame >= endFrameExclusive) break
            if (beatFrame >= startFrame) frames += beatFrame
            beatIndex++
        }
        return frames.toLongArray()
    }

    /**
     * Adds clicks in place, where startFrame is the absolute index of the array's first stereo
     * frame; returns early when disabled, empty or at volume 0.
     */
    fun mix(stereo: ShortArray, startFrame: Long, settings: MetronomeSettings) {
        require(stereo.size % 2 == 0 && startFrame >= 0)
        if (!settings.enabled) return
        val frames = stereo.size / 2
        if (frames == 0 || settings.volume == 0) return

        val ticksPerWholeNote = settings.bpm.toLong() * settings.denominator
        val endFrameExclusive = Math.addExact(startFrame, frames.toLong())
        var beatIndex = ((Math.multiplyExact(startFrame, ticksPerWholeNote) / BEAT_FRAME_NUMERATOR - 1L)
            .coerceAtLeast(0L))
        // Volume is divided by 100 and scaled by 0.8, so 50 gives 0.4.
        val gain = settings.volume.toFloat() / 100f * 0.8f

        while (true) {
            val beatFrame = beatStartFrame(beatIndex, ticksPerWholeNote)
            if (beatFrame >= endFrameExclusive) break
            val barBeat = (beatIndex % settings.numerator).toInt()
            val click = if (settings.accents[barBeat]) accentClick else regularClick
            // Resumes a click that began in an earlier block, and sourceEnd cuts it at this
            // block's end; with a beat at 24,000 and a block from 24,100, mixing starts at click
            // sample 100.
            val sourceStart = (startFrame - beatFrame).coerceAtLeast(0L).toInt()
            val sourceEnd = minOf(click.size, (endFrameExclusive - beatFrame).coerceAtLeast(0L).toInt())
            for (source in sourceStart until sourceEnd) {
                val sample = (click[source] * gain).roundToInt()
                // Left-sample index in the interleaved array; the mono click goes to both
                // channels, and each sum is clamped to the 16-bit range instead of wrapping.
                val target = (beatFrame + source - startFrame).toInt() * 2
                stereo[target] = (stereo[target] + sample).coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
                stereo[target + 1] = (stereo[target + 1] + sample).coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
            }
            beatIndex++
        }
    }

    /**
     * Each beat is computed from its index and rounded to the nearest frame by adding half the
     * divisor, so rounding never accumulates across beats.
     */
    private fun beatStartFrame(beatIndex: Long, ticksPerWholeNote: Long): Long =
        (Math.multiplyExact(beatIndex, BEAT_FRAME_NUMERATOR) + ticksPerWholeNote / 2L) / ticksPerWholeNote

    private fun createClick(frequencyHz: Double, peak: Double, lengthFrames: Int): ShortArray =
        ShortArray(lengthFrames) { index ->
            val seconds = index.toDouble() / SAMPLE_RATE
            val progress = index.toDouble() / (lengthFrames - 1)
            val attack = (index.toDouble() / 32.0).coerceAtMost(1.0)
            // Linear attack over 32 samples, exponential decay, and a linear fade that reaches
            // zero at the last sample.
            val envelope = attack * exp(-progress * 4.4) * (1.0 - progress)
            val fundamental = sin(2.0 * PI * frequencyHz * seconds)
            val resonance = sin(2.0 * PI * frequencyHz * 0.5 * seconds)
            (peak * envelope * (fundamental * 0.82 + resonance * 0.18)).roundToInt()
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
}
