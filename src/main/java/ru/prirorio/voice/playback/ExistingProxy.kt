package ru.prirorio.voice.playback

import java.io.File

// Returns the cached proxy if it still matches the source; a stale proxy is removed.
internal suspend fun VideoPreviewProxyManager.existingProxy(
    sourceKey: String,
    metadata: VideoPreviewProxyMetadata
): File? {
    return cache.completed(sourceKey)
        .takeIf(File::isFile)
        ?.let { file ->
            val valid = runCatching {
                // Any failure reading the proxy's metadata counts as a mismatch, so an unreadable
                // file is removed rather than thrown.
                VideoPreviewProxyMetadata.read(file).validatesProxyOf(metadata)
            }.getOrDefault(false)
            if (valid) {
                // Touching the file marks it recently used, presumably so pruning keeps it.
                file.setLastModified(System.currentTimeMillis())
                file
            } else {
                cache.remove(file)
                null
            }
        }
}
