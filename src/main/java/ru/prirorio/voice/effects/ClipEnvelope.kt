package ru.prirorio.voice.effects

import ru.prirorio.voice.project.FadeCurve

object ClipEnvelope {
    /** Incoming crossfade gain at relative progress; its pair is the complementary outgoing gain. */
    fun crossfadeIn(curve: FadeCurve, progress: Float): Float = curve.gain(progress)

    /**
     * Outgoing gain is the complement of the incoming one, so the pair always sums to 1 at the
     * same progress.
     */
    fun crossfadeOut(curve: FadeCurve, progress: Float): Float = 1f - curve.gain(progress)

    /** Gain (0..1) of a clip of [durationMillis] at [positionMillis], honouring fades and curves. */
    fun gainAt(
        positionMillis: Long,
        durationMillis: Long,
        fadeInMillis: Long,
        fadeOutMillis: Long,
        fadeInCurve: FadeCurve,
        fadeOutCurve: FadeCurve,
    ): Float {
        // A zero or negative duration has no audible span, so the clip is silent rather than
        // dividing by zero below.
        if (durationMillis <= 0L) return 0f
        val t = positionMillis.coerceIn(0, durationMillis)
        val fadeIn = if (fadeInMillis > 0L && t < fadeInMillis) {
            fadeInCurve.gain(t.toFloat() / fadeInMillis)
        } else {
            1f
        }
        val remaining = durationMillis - t
        // Fade-out progress runs 0 at its start to 1 at the clip end: with 1000 ms fade-out and
        // 250 ms remaining, progress is 0.75.
        val fadeOut = if (fadeOutMillis > 0L && remaining < fadeOutMillis) {
            1f - fadeOutCurve.gain(1f - remaining.toFloat() / fadeOutMillis)
        } else {
            1f
        }
        // The product lets overlapping fades on a short clip both attenuate; the clamp keeps curve
        // overshoot inside 0..1.
        return (fadeIn * fadeOut).coerceIn(0f, 1f)
    }
}
