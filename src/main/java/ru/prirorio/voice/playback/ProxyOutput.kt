package ru.prirorio.voice.playback

import java.io.File

internal suspend fun VideoPreviewProxyManager.proxyOutput(sourceKey: String): File {
    val output = cache.temporary(sourceKey)
    // Keep at least 128 MiB free for the proxy being written.
    cache.prune(134_217_728L)
    // Pruning may not free enough, so the free space is checked again and writing fails early.
    check(cache.directory.usableSpace >= 134_217_728L) { "Недостаточно места для видеокэша" }
    return output
}
