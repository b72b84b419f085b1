/*
 * Caches peak sources by file identity within a byte budget. The LinkedHashMap keeps access order,
 * so iteration starts at the least recently used entry.
 */
package ru.prirorio.voice.ui

import java.io.File

class WaveformPeakCache(private val maxBytes: Long) {
    private val entries = LinkedHashMap<WaveformFileIdentity, WaveformPeakSource>(16, 0.75f, true)
    private var bytes = 0L

    @Synchronized
    fun load(file: File): WaveformPeakSource {
        val identity = WaveformFileIdentity.of(file)
        entries[identity]?.let { return it }

        // A changed file at the same path drops its older identities before the rebuild.
        entries.keys.filter { it.path == identity.path }.forEach { stale ->
            bytes -= entries.remove(stale)?.storageBytes ?: 0L
        }
        val source = WaveformPeakSource.build(identity)
        // A source larger than the whole budget is returned but not cached; otherwise the least
        // recently used entries are evicted until it fits.
        if (source.storageBytes <= maxBytes) {
            val iterator = entries.entries.iterator()
            while (bytes + source.storageBytes > maxBytes && iterator.hasNext()) {
                bytes -= iterator.next().value.storageBytes
                iterator.remove()
            }
            entries[identity] = source
            bytes += source.storageBytes
        }
        return source
    }
}
