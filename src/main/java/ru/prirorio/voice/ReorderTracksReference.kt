package ru.prirorio.voice

import ru.prirorio.voice.project.TrackKind
import ru.prirorio.voice.ui.RecorderViewModel

/**
 * Passes the track kind and ordered id list through unchanged; ordering rules live in the view
 * model.
 */
internal class ReorderTracksReference(private val receiver: RecorderViewModel) : (TrackKind, List<String>) -> Unit {
    override fun invoke(p1: TrackKind, p2: List<String>) {
        receiver.reorderTracks(p1, p2)
    }
}
