/*
 * Applies one fixed rotate, scale and translate matrix to every frame, built once from a layer
 * transform and an aspect ratio.
 */
package ru.prirorio.voice.export

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.GlMatrixTransformation
import kotlin.math.cos
import kotlin.math.sin
import ru.prirorio.voice.project.VideoLayerTransform

@OptIn(UnstableApi::class)
class SingleLayerCanvasEffect(
    transform: VideoLayerTransform,
    aspect: Float
) : GlMatrixTransformation {
    private val matrix = FloatArray(16)

    init {
        val rotation = Math.toRadians(transform.rotationDegrees.toDouble())
        val scaledCosine = cos(rotation).toFloat() * transform.scale
        val scaledSine = sin(rotation).toFloat() * transform.scale
        matrix[0] = scaledCosine
        // The off-diagonal terms are scaled by the aspect ratio in opposite directions, and the Y
        // offset is negated; for example, with aspect 1 at 90° and scale 1, element 1 is -1 and
        // element 4 is 1.
        matrix[1] = -scaledSine * aspect
        matrix[4] = scaledSine / aspect
        matrix[5] = scaledCosine
        matrix[10] = 1f
        matrix[15] = 1f
        matrix[12] = transform.offsetXNormalized
        matrix[13] = -transform.offsetYNormalized
    }

    override fun getGlMatrixArray(presentationTimeUs: Long): FloatArray = matrix
}
