/*
 * Fade shapes: gain clamps fade progress to 0..1 and maps it to a 0..1 gain along the chosen
 * curve.
 */
package ru.prirorio.voice.project

import kotlin.math.pow
import kotlin.math.sqrt

enum class FadeCurve {
    LINEAR,
    CONCAVE,
    CONVEX,
    SOFT_S,
    SHARP_S;

    fun gain(progress: Float): Float {
        val x = progress.coerceIn(0f, 1f)
        return when (this) {
            LINEAR -> x
            CONCAVE -> sqrt(x)
            CONVEX -> x * x
            // Smoothstep: at 0.5 it gives 0.25 × 2 = 0.5.
            SOFT_S -> x * x * (3f - 2f * x)
            SHARP_S -> {
                if (x == 0f || x == 1f) {
                    return x
                }
                // Ratio x⁴ / (x⁴ + (1−x)⁴). For example, 0.25 gives 0.0039 / 0.3203 ≈ 0.012, much
                // flatter near the ends than SOFT_S.
                val raised = x.toDouble().pow(4.0).toFloat()
                val complement = (1f - x).toDouble().pow(4.0).toFloat()
                raised / (raised + complement)
            }
        }
    }
}
