/*
 * Produces the mixed audio for an MP4 export through the model's export audio cache, and returns
 * the cache's Boolean result. It first stores the project's source profile on the model. The block
 * given to the cache renders into `output`. With social loudness enabled, it renders a social
 * master snapshot through the finalization renderer. Otherwise it renders the plain timeline
 * through a new TimelineWavRenderer. Both paths receive a cancellation check and a progress
 * callback.
 */
package ru.prirorio.voice.ui

import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import ru.prirorio.voice.export.ExportSourceProfile
import ru.prirorio.voice.export.FinalExportProgress
import ru.prirorio.voice.export.SocialMasterAudioSnapshot
import ru.prirorio.voice.playback.TimelineWavRenderer
import ru.prirorio.voice.project.StudioProject

internal suspend fun CoroutineScope.exportSelectedVideoAudio(
    model: RecorderViewModel,
    project: StudioProject,
    mixedAudio: File
): Boolean {
    // Kept so the render callbacks check the calling coroutine's scope: ensureActive throws
    // CancellationException once that scope is cancelled, which stops rendering.
    val scope = this
    model.exportSourceProfile = ExportSourceProfile.inspect(project)
    return model.exportAudioCache.obtain(mixedAudio) { output ->
        if (project.master.socialLoudnessEnabled) {
            model.finalizationAudioRenderer.render(
                SocialMasterAudioSnapshot.forProject(project),
                output,
                { scope.ensureActive() },
                { progress ->
                    model.viewModelScope.launch {
                        // Each progress report launches its own coroutine on the view model's
                        // scope, so the renderer does not wait for the UI update.
                        model.updateExportProgress("Подготовка звука для MP4", FinalExportProgress.audio(progress))
                    }
                }
            )
        } else {
            TimelineWavRenderer().render(
                project,
                output,
                { scope.ensureActive() },
                { progress ->
                    model.viewModelScope.launch {
                        model.updateExportProgress("Подготовка звука для MP4", FinalExportProgress.audio(progress))
                    }
                }
            )
        }
    }
}
