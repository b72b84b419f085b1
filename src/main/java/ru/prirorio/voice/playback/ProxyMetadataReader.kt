/*
 * Reads proxy metadata from a file through VideoPreviewProxyMetadata.read.
 */
package ru.prirorio.voice.playback

import java.io.File

internal suspend fun VideoPreviewProxyManager.readProxyMetadata(
    source: File
): VideoPreviewProxyMetadata = VideoPreviewProxyMetadata.read(source)
