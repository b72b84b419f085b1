/*
 * Re-renders a finalization snapshot's audio into the destination file, giving the renderer a
 * callback that aborts once the caller is cancelled.
 */
package ru.prirorio.voice.ui

import java.io.File

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive

import ru.prirorio.voice.export.FinalizationAudioRenderResult
import ru.prirorio.voice.export.FinalizationSnapshot

internal suspend fun RecorderViewModel.renderSocialMasterRefresh(
    snapshot: FinalizationSnapshot,
    destination: File,
): FinalizationAudioRenderResult = coroutineScope {
    // The captured context lets the non-suspending callback call ensureActive and stop a cancelled
    // render.
    val context = coroutineContext
    finalizationAudioRenderer.render(snapshot, destination, {
        context.ensureActive()
    })
}
