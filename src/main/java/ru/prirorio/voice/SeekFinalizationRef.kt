/*
 * Passes the Long value unchanged to seekFinalization on the view model as a function value.
 */
package ru.prirorio.voice

import ru.prirorio.voice.ui.RecorderViewModel

private class SeekFinalizationRef(private val target: RecorderViewModel) : (Long) -> Unit { override fun invoke(value: Long) = target.seekFinalization(value) }
