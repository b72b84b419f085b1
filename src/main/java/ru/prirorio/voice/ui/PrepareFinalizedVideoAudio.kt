/*
 * Records the project's export source profile on the view model, then obtains mixed audio through
 * the export audio cache. It hands the cache a lambda that renders the snapshot into a file.
 * Cancelling the passed context aborts rendering, and progress is posted as the audio export
 * stage.
 */
package ru.prirorio.voice.ui

import androidx.lifecycle.viewModelScope
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import ru.prirorio.voice.export.ExportSourceProfile
import ru.prirorio.voice.export.FinalExportProgress
import ru.prirorio.voice.export.FinalizationSnapshot

suspend fun prepareFinalizedVideoAudio(viewModel: RecorderViewModel, snapshot: FinalizationSnapshot, mixedAudio: File, audioStageFinished: Ref.BooleanRef, coroutineContext: CoroutineContext): Boolean {
            viewModel.exportSourceProfile = ExportSourceProfile.inspect(snapshot.project)
            return viewModel.exportAudioCache.obtain(mixedAudio) { file ->
                viewModel.finalizationAudioRenderer.render(snapshot, file,
                    coroutineContext::ensureActive) { percent ->
                    viewModel.viewModelScope.launch {
                        // The flag is read inside each launched coroutine. A percent queued before
                        // the audio stage ends but run after it is therefore dropped.
                        if (!audioStageFinished.element) viewModel.updateExportProgress(
                            "Финализация звука",
                            FinalExportProgress.audio(percent)
                        )
                    }
                }
            }
}
