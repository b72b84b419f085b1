/*
 * Passes the whole ExportFinalizationSettings object unchanged to updateExportFinalization on the
 * view model, exposed as a one-argument function value.
 */
package ru.prirorio.voice

import ru.prirorio.voice.export.ExportFinalizationSettings
import ru.prirorio.voice.ui.RecorderViewModel

private class UpdateExportFinalizationRef(private val target: RecorderViewModel) : (ExportFinalizationSettings) -> Unit { override fun invoke(settings: ExportFinalizationSettings) = target.updateExportFinalization(settings) }
