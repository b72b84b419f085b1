/*
 * Moves a finished proxy into the cache only once the source still has the same key and the
 * output's metadata validates against the expected metadata.
 */
package ru.prirorio.voice.playback

import java.io.File
import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive

internal suspend fun VideoPreviewProxyManager.promotedProxy(
    source: File,
    sourceKey: String,
    output: File,
    metadata: VideoPreviewProxyMetadata
): File {
    check(cache.keyFor(source) == sourceKey) { "Исходное видео изменилось" }
    check(VideoPreviewProxyMetadata.read(output).validatesProxyOf(metadata)) {
        "Видеокэш не прошёл проверку"
    }
    // If the coroutine was cancelled, it stops here before promote runs.
    coroutineContext.ensureActive()
    return cache.promote(output, sourceKey)
}
