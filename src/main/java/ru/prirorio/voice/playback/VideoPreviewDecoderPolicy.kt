/*
 * Decides which visible video layers get a realtime decoder, and whether a software layer may be
 * used, purely from the counts and flags passed in.
 */
package ru.prirorio.voice.playback

object VideoPreviewDecoderPolicy {

    const val MAX_REALTIME_VIDEO_DECODERS = 2

    fun usesRealtimeDecoder(
        layerIndex: Int,
        visibleLayerCount: Int,
        exportInProgress: Boolean = false,
    ): Boolean {
        require(visibleLayerCount >= 0)
        require(layerIndex in 0 until visibleLayerCount)
        if (exportInProgress) return false
        // With 5 visible layers, this gives 3, so only indices 3 and 4 qualify.
        val firstRealtimeLayer = (visibleLayerCount - MAX_REALTIME_VIDEO_DECODERS).coerceAtLeast(0)
        return layerIndex >= firstRealtimeLayer
    }

    fun allowsSoftwareLayer(
        hasProxy: Boolean,
        softwareAvailable: Boolean,
        mediaWorkInProgress: Boolean,
    ): Boolean = hasProxy && softwareAvailable && !mediaWorkInProgress
}
