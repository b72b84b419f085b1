/*
 * Forwards the Long position unchanged to toggleFinalizationPlayback on the view model as a
 * function value.
 */
package ru.prirorio.voice

import ru.prirorio.voice.ui.RecorderViewModel

private class ToggleFinalizationPlaybackRef(private val target: RecorderViewModel) : (Long) -> Unit { override fun invoke(position: Long) = target.toggleFinalizationPlayback(position) }
