/*
 * Passes a track kind and its ordered list of track ids to reorderTracks, without copying or
 * checking the list.
 */
package ru.prirorio.voice

import ru.prirorio.voice.project.TrackKind
import ru.prirorio.voice.ui.RecorderViewModel

internal class ReorderTracksReference(private val receiver: RecorderViewModel) : (TrackKind, List<String>) -> Unit {
    override fun invoke(kind: TrackKind, orderedTrackIds: List<String>) {
        receiver.reorderTracks(kind, orderedTrackIds)
    }
}
