/*
 * Renders a finalization snapshot's audio into the candidate file, handing the renderer a
 * cancellation check tied to the calling coroutine.
 */
package ru.prirorio.voice.ui

import java.io.File

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive

import ru.prirorio.voice.export.FinalizationAudioRenderResult
import ru.prirorio.voice.export.FinalizationSnapshot

internal suspend fun RecorderViewModel.renderFinalizationPreview(
    snapshot: FinalizationSnapshot,
    candidate: File,
): FinalizationAudioRenderResult = coroutineScope {
    // Captured so the plain, non-suspending callback can throw CancellationException once this
    // coroutine is cancelled.
    val context = coroutineContext
    finalizationAudioRenderer.render(snapshot, candidate, {
        context.ensureActive()
    })
}
