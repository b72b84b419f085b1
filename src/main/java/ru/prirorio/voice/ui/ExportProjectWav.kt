package ru.prirorio.voice.ui

import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.prirorio.voice.project.StudioProject

/**
 * Renders on Dispatchers.Default and reports the outcome to the model; cancellation deletes
 * partial output and is rethrown, other failures become a message.
 */
suspend fun exportProjectWav(
    project: StudioProject,
    destination: File,
    model: RecorderViewModel,
    onReady: (File) -> Unit
) {
    runCatching {
        // The finalization's rule: a selection without clips is a mistake, not an empty WAV.
        require(project.clips.isNotEmpty()) { "В проекте нет видимого материала" }
        withContext(Dispatchers.Default) {
            renderWavFile(project, destination, model, coroutineContext)
        }
    }.onSuccess { exported ->
        model.finishExport(exported, null)
        onReady(exported)
    }.onFailure { error ->
        if (error is CancellationException) {
            destination.delete()
            // Remove the partial PCM file written next to the destination.
            File(destination.parentFile, ".${destination.name}.pcm").delete()
            model.finishExport(null, null)
            // Rethrowing keeps cancellation propagating after the model is reset.
            throw error
        }
        model.finishExport(null, error.message ?: "Не удалось экспортировать WAV")
    }
}
