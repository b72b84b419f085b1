/*
 * Renders a finalization snapshot's audio into the destination file for social master playback,
 * letting the renderer check for cancellation.
 */
package ru.prirorio.voice.ui

import java.io.File

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive

import ru.prirorio.voice.export.FinalizationAudioRenderResult
import ru.prirorio.voice.export.FinalizationSnapshot

internal suspend fun RecorderViewModel.renderSocialMasterPlayback(
    snapshot: FinalizationSnapshot,
    destination: File,
): FinalizationAudioRenderResult = coroutineScope {
    // The callback is not a suspend function, so it checks the captured context and throws
    // CancellationException once the coroutine is cancelled.
    val context = coroutineContext
    finalizationAudioRenderer.render(snapshot, destination, {
        context.ensureActive()
    })
}
