/*
 * Forwards a Long timeline position in milliseconds to the view model's splitSelectedTakeAt.
 */
package ru.prirorio.voice

import ru.prirorio.voice.ui.RecorderViewModel

internal class SplitSelectedTakeAtReference(private val receiver: RecorderViewModel) : (Long) -> Unit {
    override fun invoke(timelineMillis: Long) {
        receiver.splitSelectedTakeAt(timelineMillis)
    }
}
