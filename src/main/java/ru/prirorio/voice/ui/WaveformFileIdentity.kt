/*
 * Identifies a WAV file by canonical path, length and modification time, so a file rewritten at
 * the same path gets a different key; of rejects anything that is not a regular file.
 */
package ru.prirorio.voice.ui

import java.io.File

data class WaveformFileIdentity(
    val path: String,
    val length: Long,
    val modified: Long,
) {
    companion object {
        fun of(file: File): WaveformFileIdentity {
            if (!file.isFile) throw IllegalArgumentException("WAV-файл недоступен")
            return WaveformFileIdentity(
                path = file.canonicalPath,
                length = file.length(),
                modified = file.lastModified(),
            )
        }
    }
}
