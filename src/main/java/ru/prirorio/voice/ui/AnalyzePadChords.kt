/*
 * Runs a guitar chord analysis over the given takes and anchors. It forwards progress to the view
 * model and stops once the passed job is no longer active.
 */
package ru.prirorio.voice.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ru.prirorio.voice.pad.ChordAnalysis
import ru.prirorio.voice.pad.ChordAnchor
import ru.prirorio.voice.pad.GuitarChordAnalyzer
import ru.prirorio.voice.project.StudioTake

fun analyzePadChords(source: List<StudioTake>, anchors: List<ChordAnchor>,
        viewModel: RecorderViewModel, generation: Long, job: Job): ChordAnalysis {
            val analyzer = GuitarChordAnalyzer()
            // Holds the last posted percent so that only a change launches a UI update. For
            // example, 0.423 and 0.427 both give 42 and post once.
            var lastPercent = 0
            return analyzer.analyze(source, anchors = anchors, progress = { value ->
                val percent = (value * 100f).toInt().coerceIn(0, 100)
                if (percent != lastPercent) {
                    lastPercent = percent
                    // Each change launches a separate coroutine on the view model scope to apply
                    // the percent.
                    viewModel.viewModelScope.launch {
                        // Ignore progress from an analysis that has been superseded or finished
                        if (viewModel.padGeneration == generation && viewModel.padBusy) {
                            viewModel.padProgress = percent
                            viewModel.uiState =
                                viewModel.uiState.copy(padProgress = percent)
                        }
                    }
                }
            }, isCancelled = { !job.isActive })
}
