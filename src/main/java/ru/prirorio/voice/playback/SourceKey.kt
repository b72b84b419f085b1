/*
 * Returns the cache's key for a source file, or null.
 */
package ru.prirorio.voice.playback

import java.io.File

internal suspend fun VideoPreviewProxyManager.sourceKeyOf(source: File): String? = cache.keyFor(source)
