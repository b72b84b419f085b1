/*
 * Forwards a timeline position in milliseconds, as a Long, to seekToTimeline unchanged.
 */
package ru.prirorio.voice

import ru.prirorio.voice.ui.RecorderViewModel

internal class SeekToTimelineReference(private val receiver: RecorderViewModel) : (Long) -> Unit {
    override fun invoke(positionMillis: Long) {
        receiver.seekToTimeline(positionMillis)
    }
}
