/*
 * Groups one track with its ordered, playable clips for composition export.
 */
package ru.prirorio.voice.export

import ru.prirorio.voice.project.StudioTrack

data class PlannedSequence(
    val track: StudioTrack,
    val clips: List<PlannedClip>,
)
