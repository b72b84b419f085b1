package ru.prirorio.voice.ui

import androidx.lifecycle.viewModelScope
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import ru.prirorio.voice.playback.TimelineWavRenderer
import ru.prirorio.voice.project.StudioProject

/**
 * Renders the project timeline to a WAV file; cancelling the caller's coroutine aborts rendering
 * through ensureActive, and progress posts run on the view model scope.
 */
suspend fun renderWavFile(project: StudioProject, output: File, viewModel: RecorderViewModel, coroutineContext: CoroutineContext): File = TimelineWavRenderer().render(
            project = project,
            destination = output,
            onProgress = { percent -> viewModel.viewModelScope.launch { viewModel.updateExportProgress("Сохранение WAV", percent) } },
            checkCancellation = coroutineContext::ensureActive

        )
