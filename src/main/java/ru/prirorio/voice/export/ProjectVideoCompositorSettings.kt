/*
 * Supplies Media3 compositor settings for an export: every frame goes out at one fixed size, and
 * each video input is placed using the transform of the clip that is playing at that moment.
 */
package ru.prirorio.voice.export

import androidx.annotation.OptIn
import androidx.media3.common.OverlaySettings
import androidx.media3.common.VideoCompositorSettings
import androidx.media3.common.util.Size
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.StaticOverlaySettings
import ru.prirorio.voice.video.VideoTransformCoordinates

@OptIn(UnstableApi::class)
internal class ProjectVideoCompositorSettings(
    private val videoSequences: List<PlannedSequence>,
    private val outputSize: Size
) : VideoCompositorSettings {
    override fun getOutputSize(inputSizes: MutableList<Size>): Size = outputSize

    override fun getOverlaySettings(inputId: Int, presentationTimeUs: Long): OverlaySettings {
        // An inputId with no planned sequence gets default overlay settings.
        val sequence = videoSequences.getOrNull(inputId) ?: return StaticOverlaySettings.Builder().build()
        val timeMillis = presentationTimeUs / 1_000L
        // A clip applies when its half-open range [offset, offset + duration) covers the time; for
        // example, at 2500 ms a clip at offset 2000 lasting 1000 ms applies. Between clips, the
        // sequence's first clip is used, and an empty clip list would throw.
        val transform = sequence.clips.firstOrNull { planned ->
            timeMillis >= planned.clip.offsetMillis &&
                timeMillis < planned.clip.offsetMillis + planned.clip.playbackDurationMillis
        }?.clip?.videoTransform ?: sequence.clips.first().clip.videoTransform
        val anchor = VideoTransformCoordinates.overlayAnchor(transform)
        return StaticOverlaySettings.Builder()
            .setBackgroundFrameAnchor(anchor.x, anchor.y)
            .setOverlayFrameAnchor(0f, 0f)
            .setScale(transform.scale, transform.scale)
            .setRotationDegrees(-transform.rotationDegrees)
            .build()
    }
}
