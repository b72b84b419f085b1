/*
 * Holds filmstrip frames in one process-wide, synchronized LRU map bounded by frame count and
 * estimated bytes. put evicts the least recently used entries until both limits hold. nearest
 * returns a path's frame closest in time, whatever its size.
 */
package ru.prirorio.voice.ui

import androidx.compose.ui.graphics.ImageBitmap
import kotlin.math.abs

internal object FilmstripFrameCache {
    private const val MaxFrames = 96
    private const val MaxBytes = 24L * 1024L * 1024L
    private var retainedBytes = 0L
    /**
     * Access order (true) makes iteration start at the least recently read or written entry.
     */
    private val frames = LinkedHashMap<FilmstripFrameKey, ImageBitmap>(MaxFrames, 0.75f, true)

    @Synchronized
    fun get(key: FilmstripFrameKey): ImageBitmap? = frames[key]

    @Synchronized
    fun put(key: FilmstripFrameKey, frame: ImageBitmap) {
        frames.put(key, frame)?.let { retainedBytes -= byteSize(it) }
        retainedBytes += byteSize(frame)
        val iterator = frames.entries.iterator()
        // A single frame over 24 MiB empties the map, itself included, leaving retainedBytes at
        // zero.
        while ((frames.size > MaxFrames || retainedBytes > MaxBytes) && iterator.hasNext()) {
            val evicted = iterator.next().value
            retainedBytes -= byteSize(evicted)
            iterator.remove()
        }
    }

    @Synchronized
    fun nearest(path: String, sourceTimeMillis: Long): ImageBitmap? =
        frames.entries.asSequence()
            .filter { it.key.path == path }
            .minByOrNull { abs(it.key.sourceTimeMillis - sourceTimeMillis) }
            ?.value

    /**
     * Assumes 4 bytes per pixel, e.g. 320x180 counts as 230,400 bytes.
     */
    private fun byteSize(frame: ImageBitmap): Long =
        frame.width.toLong() * frame.height.toLong() * 4L
}
