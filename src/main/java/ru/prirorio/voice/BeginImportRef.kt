/*
 * Wraps beginImport on the view model as a function value that takes the chosen import placement.
 */
package ru.prirorio.voice

import ru.prirorio.voice.project.ImportPlacement
import ru.prirorio.voice.ui.RecorderViewModel

private class BeginImportRef(private val target: RecorderViewModel) : (ImportPlacement) -> Unit { override fun invoke(placement: ImportPlacement) = target.beginImport(placement) }
