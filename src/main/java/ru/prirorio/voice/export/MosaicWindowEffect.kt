/*
 * Wraps a window's geometry, border and content flags into a Media3 GlEffect. Its shader program
 * crops the frame to the window's pixel bounds and applies the window's mask and border.
 */
package ru.prirorio.voice.export

import android.content.Context
import androidx.media3.common.util.Size
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.GlEffect
import androidx.media3.effect.GlShaderProgram
import ru.prirorio.voice.project.MosaicWindow

@OptIn(UnstableApi::class)
class MosaicWindowEffect(
    private val window: MosaicWindow,
    private val canvasSize: Size,
    private val bounds: MosaicPixelBounds,
    private val borderWidth: Float,
    private val borderColor: Long,
    private val hasContent: Boolean,
    private val flattenToBlack: Boolean,
    private val premultipliedInput: Boolean = false,
) : GlEffect {
    /**
     * Each call creates a new MosaicWindowShader from the stored settings plus the HDR flag that
     * Media3 passes in.
     */
    override fun toGlShaderProgram(context: Context, useHdr: Boolean): GlShaderProgram =
        MosaicWindowShader(
            window,
            canvasSize,
            bounds,
            borderWidth,
            borderColor,
            hasContent,
            flattenToBlack,
            premultipliedInput,
            useHdr,
        )
}

/**
 * Windows without content get no border stroke, whatever width is configured.
 */
internal fun mosaicBorderWidth(hasContent: Boolean, configuredWidth: Float): Float =
    if (hasContent) configuredWidth else 0f
