package ru.prirorio.voice.ui

import androidx.lifecycle.viewModelScope
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import ru.prirorio.voice.playback.TimelineWavRenderer
import ru.prirorio.voice.project.StudioProject

/**
 * Renders the project timeline to a WAV file in the export's sample format and rate; cancelling
 * the caller's coroutine aborts rendering through ensureActive, and progress posts run on the view
 * model scope.
 */
suspend fun renderWavFile(project: StudioProject, output: File, viewModel: RecorderViewModel, coroutineContext: CoroutineContext): File = TimelineWavRenderer(
    viewModel.uiState.exportBitsPerSample, viewModel.uiState.exportSampleRate,
).render(
            project = project,
            destination = output,
            onProgress = { percent -> viewModel.viewModelScope.launch { viewModel.updateExportProgress("Сохранение WAV", percent) } },
            checkCancellation = coroutineContext::ensureActive

        )
