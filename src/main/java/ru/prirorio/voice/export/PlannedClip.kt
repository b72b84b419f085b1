/*
 * Binds a clip to its resolved media path, source length and image flag.
 */
package ru.prirorio.voice.export

import ru.prirorio.voice.project.StudioClip

data class PlannedClip(
    val clip: StudioClip,
    val path: String,
    val sourceDurationMillis: Long,
    val isImage: Boolean = false,
)
