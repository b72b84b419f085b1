/*
 * A named, identified mosaic layout saved for reuse.
 */
package ru.prirorio.voice.project

data class SavedMosaicPreset(
    val id: String,
    val name: String,
    val mosaic: VideoMosaic,
)
