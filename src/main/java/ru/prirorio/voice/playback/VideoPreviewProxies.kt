/*
 * Shares one decoder gate and a lazily created proxy manager built on the application context.
 */
package ru.prirorio.voice.playback

import android.content.Context

object VideoPreviewProxies {
    val decoderGate: VideoPreviewDecoderGate = VideoPreviewDecoderGate()
    private var instance: VideoPreviewProxyManager? = null

    /**
     * Later calls return the manager made on the first call, whatever context they pass.
     */
    fun get(context: Context): VideoPreviewProxyManager =
        instance ?: VideoPreviewProxyManager(context.applicationContext).also { instance = it }

    fun cancelPreparation() {
        instance?.cancelPreparation()
    }
}
