/*
 * Wraps RecorderViewModel.updateMosaic as a one-argument function on a bound receiver that takes a
 * nullable VideoMosaic.
 */
package ru.prirorio.voice

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

import ru.prirorio.voice.project.VideoMosaic
import ru.prirorio.voice.ui.RecorderViewModel

private class UpdateMosaicReference(
    boundReceiver: Any?,
) : FunctionReferenceImpl(
    1,
    boundReceiver,
    RecorderViewModel::class.java,
    "updateMosaic",
    "updateMosaic(Lru/prirorio/voice/project/VideoMosaic;)V",
    0,
),
    Function1<VideoMosaic?, Any?> {
    /**
     * A null mosaic is passed through unchanged, so the view model decides what null means.
     */
    override fun invoke(mosaic: VideoMosaic?) {
        (receiver as RecorderViewModel).updateMosaic(mosaic)
    }
}
