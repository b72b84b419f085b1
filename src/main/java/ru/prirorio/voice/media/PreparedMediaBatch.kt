/*
 * Pairs a directory with its media sources; discarding deletes the whole directory tree.
 */
package ru.prirorio.voice.media

import java.io.File
import ru.prirorio.voice.project.MediaSource

class PreparedMediaBatch(
    val directory: File,
    val sources: List<MediaSource>,
) {
    fun discard() {
        directory.deleteRecursively()
    }
}
