/*
 * Forwards the enabled flag unchanged to selectMasterProcessing, so both true and false reach the
 * view model.
 */
package ru.prirorio.voice

import ru.prirorio.voice.ui.RecorderViewModel

private class SelectMasterProcessingRef(private val target: RecorderViewModel) : (Boolean) -> Unit { override fun invoke(enabled: Boolean) = target.selectMasterProcessing(enabled) }
