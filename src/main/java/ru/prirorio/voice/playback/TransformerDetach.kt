/*
 * Cancels and clears the stored transformer only if it is still the given instance.
 */
package ru.prirorio.voice.playback

import androidx.media3.transformer.Transformer

internal suspend fun VideoPreviewProxyManager.detachTransformer(current: Transformer) {
    if (transformer === current) {
        current.cancel()
        transformer = null
    }
}
