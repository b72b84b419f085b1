/*
 * Renders one mosaic window as an OpenGL pass whose output covers only the window's pixel bounds.
 * Each output pixel is mapped back to a canvas point and then through the content placement into
 * the source frame. A precomputed mask texture holds polygon coverage in red and border coverage
 * in green, and the fragment shader blends the border over the masked source. The constructor
 * compiles the program, sets the fixed uniforms and uploads the mask. configure sets the placement
 * once the input size is known, drawFrame draws, and release frees the mask and the program.
 */
package ru.prirorio.voice.export

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.opengl.GLES20
import androidx.media3.common.VideoFrameProcessingException
import androidx.media3.common.util.GlProgram
import androidx.media3.common.util.GlUtil
import androidx.media3.common.util.Size
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.BaseGlShaderProgram
import ru.prirorio.voice.project.MosaicGeometry
import ru.prirorio.voice.project.MosaicWindow

/**
 * The base class is given a pool of one output texture, and construction compiles shaders and
 * uploads a texture, so it needs a current GL context.
 */
@OptIn(UnstableApi::class)
internal class MosaicWindowShader(
    private val window: MosaicWindow,
    private val canvasSize: Size,
    private val bounds: MosaicPixelBounds,
    borderWidth: Float,
    borderColor: Long,
    hasContent: Boolean,
    flattenToBlack: Boolean,
    premultipliedInput: Boolean,
    useHdr: Boolean,
) : BaseGlShaderProgram(useHdr, 1) {
    /**
     * Compile or link failures are rethrown as VideoFrameProcessingException, the type
     * GlEffect.toGlShaderProgram declares.
     */
    private val program = try {
        GlProgram(VERTEX_SHADER, FRAGMENT_SHADER)
    } catch (error: Exception) {
        throw VideoFrameProcessingException(error)
    }
    /**
     * Zero means no mask texture exists yet, and the cleanup paths check for it before deleting.
     */
    private var maskTexture = 0

    init {
        try {
            // aPosition is a full-screen quad in normalized device coordinates, so one draw covers
            // the whole output.
            program.setBufferAttribute(
                "aPosition",
                GlUtil.getNormalizedCoordinateBounds(),
                GlUtil.HOMOGENEOUS_COORDINATE_VECTOR_SIZE,
            )
            // uBox holds the bounds as fractions of the canvas, origin then size; a 1000x500
            // canvas with bounds left 250, top 0, width 500 and height 250 gives (0.25, 0, 0.5,
            // 0.5).
            program.setFloatsUniform(
                "uBox",
                floatArrayOf(
                    bounds.left.toFloat() / canvasSize.width,
                    bounds.top.toFloat() / canvasSize.height,
                    bounds.width.toFloat() / canvasSize.width,
                    bounds.height.toFloat() / canvasSize.height,
                ),
            )
            // The aspect ratio scales x offsets, so the shader rotates in equal units on both axes
            // instead of skewing the content.
            program.setFloatUniform(
                "uCanvasAspect",
                canvasSize.width.toFloat() / canvasSize.height,
            )
            program.setFloatUniform("uHasContent", if (hasContent) 1f else 0f)
            program.setFloatUniform("uFlatten", if (flattenToBlack) 1f else 0f)
            program.setFloatUniform("uPremultipliedInput", if (premultipliedInput) 1f else 0f)
            // toInt keeps the low 32 bits as a packed ARGB colour, and each channel is then scaled
            // to 0..1.
            val color = borderColor.toInt()
            program.setFloatsUniform(
                "uBorderColor",
                floatArrayOf(
                    Color.red(color) / 255f,
                    Color.green(color) / 255f,
                    Color.blue(color) / 255f,
                    Color.alpha(color) / 255f,
                ),
            )
            // The border width passed here is zero for windows without content, so their mask has
            // no green stroke.
            val mask = createMask(
                window,
                canvasSize,
                bounds,
                mosaicBorderWidth(hasContent, borderWidth),
            )
            // The bitmap is recycled whether or not the upload succeeds, because GL keeps its own
            // copy once the upload is done.
            try {
                maskTexture = GlUtil.generateTexture()
                GlUtil.setTexture(maskTexture, mask)
            } finally {
                mask.recycle()
            }
        } catch (error: Exception) {
            // On any setup failure this deletes the texture if one was generated, then the
            // program, and ignores errors from both so the original error is what gets rethrown.
            if (maskTexture != 0) {
                runCatching { GlUtil.deleteTexture(maskTexture) }
            }
            runCatching { program.delete() }
            throw VideoFrameProcessingException(error)
        }
    }

    /**
     * Called with the input frame size; the placement depends on the input's aspect ratio, so it
     * cannot be set in the constructor.
     */
    override fun configure(inputWidth: Int, inputHeight: Int): Size {
        val placement = MosaicGeometry.contentPlacement(
            window,
            inputWidth.toFloat() / inputHeight,
            canvasSize.width.toFloat() / canvasSize.height,
        )
        // Passing cos and sin lets the shader rotate each output point by the negative angle, back
        // into the content's own axes.
        val radians = Math.toRadians(placement.rotationDegrees.toDouble())
        program.setFloatsUniform(
            "uPlacement",
            floatArrayOf(
                placement.centerX,
                placement.centerY,
                placement.width,
                placement.height,
            ),
        )
        program.setFloatsUniform(
            "uRotation",
            floatArrayOf(
                kotlin.math.cos(radians).toFloat(),
                kotlin.math.sin(radians).toFloat(),
            ),
        )
        // The output is only the bounds-sized crop, which MosaicCompositorSettings then anchors at
        // its place on the canvas.
        return Size(bounds.width, bounds.height)
    }

    override fun drawFrame(inputTexId: Int, presentationTimeUs: Long) {
        try {
            program.use()
            // Both samplers are rebound on every frame because the input texture id can change
            // between frames.
            program.setSamplerTexIdUniform("uSource", inputTexId, 0)
            program.setSamplerTexIdUniform("uMask", maskTexture, 1)
            program.bindAttributesAndUniforms()
            // Four vertices drawn as a triangle strip cover the full quad; any GL error is
            // rethrown with the frame's timestamp.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            GlUtil.checkGlError()
        } catch (error: GlUtil.GlException) {
            throw VideoFrameProcessingException(error, presentationTimeUs)
        }
    }

    override fun release() {
        try {
            // The nested finally blocks make the texture deletion and the program deletion run
            // even if an earlier step throws, and only GL errors are wrapped.
            try {
                super.release()
            } finally {
                try {
                    if (maskTexture != 0) GlUtil.deleteTexture(maskTexture)
                } finally {
                    // Resetting to zero means a later release will not delete the same texture id
                    // again.
                    maskTexture = 0
                    program.delete()
                }
            }
        } catch (error: GlUtil.GlException) {
            throw VideoFrameProcessingException(error)
        }
    }

    private companion object {
        /**
         * vLocal maps the quad to 0..1 with y flipped, so (0,0) is the top-left of the bounds,
         * matching uBox and the rows of the mask bitmap.
         */
        private const val VERTEX_SHADER = """
            attribute vec4 aPosition;
            varying vec2 vLocal;
            void main() {
                gl_Position = aPosition;
                vLocal = vec2(aPosition.x * 0.5 + 0.5, 0.5 - aPosition.y * 0.5);
            }
        """

        /**
         * For each pixel the shader turns the bounds-local point into a canvas point, offsets it
         * from the placement centre in aspect-corrected units, rotates it back and divides by the
         * placement size plus 0.5 to get content uv; pixels outside 0..1 stay transparent. The
         * border is then composited over the masked source, so border alpha 1 gives pure border
         * colour and 0 gives the masked source.
         */
        private const val FRAGMENT_SHADER = """
            precision highp float;
            uniform sampler2D uSource;
            uniform sampler2D uMask;
            uniform vec4 uBox;
            uniform vec4 uPlacement;
            uniform vec2 uRotation;
            uniform vec4 uBorderColor;
            uniform float uCanvasAspect;
            uniform float uHasContent;
            uniform float uFlatten;
            uniform float uPremultipliedInput;
            varying vec2 vLocal;
            void main() {
                vec2 canvasPoint = uBox.xy + vLocal * uBox.zw;
                vec2 delta = (canvasPoint - uPlacement.xy) * vec2(uCanvasAspect, 1.0);
                vec2 unrotated = vec2(delta.x * uRotation.x + delta.y * uRotation.y,
                                     -delta.x * uRotation.y + delta.y * uRotation.x);
                vec2 uv = unrotated / (uPlacement.zw * vec2(uCanvasAspect, 1.0)) + 0.5;
                vec4 source = vec4(0.0);
                if (uHasContent > 0.5 && uv.x >= 0.0 && uv.x <= 1.0 && uv.y >= 0.0 && uv.y <= 1.0) {
                    source = texture2D(uSource, vec2(uv.x, 1.0 - uv.y));
                    // Android bitmap decoding uploads premultiplied RGB. Restore
                    // straight RGB before applying the mask and compositor alpha.
                    // Decoder video textures and generated gaps do not use this.
                    if (uPremultipliedInput > 0.5) source.rgb /= max(source.a, 0.00001);
                }
                vec2 coverage = texture2D(uMask, vLocal).rg;
                float sourceAlpha = source.a * coverage.r;
                float borderAlpha = uBorderColor.a * coverage.g;
                float alpha = borderAlpha + sourceAlpha * (1.0 - borderAlpha);
                vec3 premultiplied = uBorderColor.rgb * borderAlpha
                    + source.rgb * sourceAlpha * (1.0 - borderAlpha);
                // Media3's multi-input compositor consumes straight alpha. The
                // single-input encoder instead needs black RGB outside the mask.
                gl_FragColor = uFlatten > 0.5 ? vec4(premultiplied, 1.0)
                    : vec4(premultiplied / max(alpha, 0.00001), alpha);
            }
        """

        /**
         * Draws a bounds-sized ARGB bitmap whose red channel is anti-aliased polygon fill coverage
         * and whose green channel is anti-aliased border stroke coverage.
         */
        private fun createMask(
            window: MosaicWindow,
            size: Size,
            bounds: MosaicPixelBounds,
            borderWidth: Float,
        ): Bitmap {
            val mask = Bitmap.createBitmap(
                bounds.width,
                bounds.height,
                Bitmap.Config.ARGB_8888,
            )
            val path = Path()
            // Polygon points are fractions of the canvas; subtracting the bounds origin moves them
            // into bitmap pixels.
            window.polygon.forEachIndexed { index, point ->
                val x = point.x * size.width - bounds.left
                val y = point.y * size.height - bounds.top
                if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            path.close()
            val canvas = Canvas(mask)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.color = Color.RED
            paint.style = Paint.Style.FILL
            canvas.drawPath(path, paint)
            if (borderWidth > 0f) {
                paint.color = Color.GREEN // non-overlapping coverage in G
                paint.style = Paint.Style.STROKE
                // The stroke is centred on the path, so half of this width lies outside the
                // polygon, which is the margin MosaicPixelBounds adds.
                paint.strokeWidth = borderWidth * size.width
                paint.strokeJoin = Paint.Join.ROUND
                // Store coverage in R/G rather than A.
                paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.ADD)
                canvas.drawPath(path, paint)
            }
            return mask
        }
    }
}
