/*
 * Polls every 50 ms while the controller stays in the Recording state, refreshing the shown
 * duration and reporting capture or timeline failures.
 */
package ru.prirorio.voice.ui

import kotlinx.coroutines.delay

import ru.prirorio.voice.capture.RecorderState
import ru.prirorio.voice.diagnostics.DiagnosticEvent

internal suspend fun RecorderViewModel.watchRecording(onCaptureFailure: () -> Unit) {
    // Keeps a timeline failure from being reported and shown more than once per watch.
    var timelineFailureReported = false
    while (controller.state is RecorderState.Recording) {
        val captureFailure = rawAudioRecorder.captureFailureMessage
        // A capture failure is fatal: report it, run the callback, show the message and stop
        // polling.
        if (captureFailure != null) {
            diagnostics.report(DiagnosticEvent.RECORD_ERROR, code = 2)
            onCaptureFailure()
            uiState = uiState.copy(errorMessage = captureFailure)
            return
        }
        // A timeline failure stops only the accompaniment and metronome, and recording continues,
        // so the loop keeps running.
        if (timelineEngine.hasFailed && !timelineFailureReported) {
            diagnostics.report(DiagnosticEvent.PLAY_ERROR, code = 3)
            uiState = uiState.copy(
                errorMessage =
                    "Сопровождение и метроном остановились: ${timelineEngine.errorMessage}. " +
                        "Запись микрофона продолжается.",
            )
            timelineFailureReported = true
        }
        uiState = uiState.copy(durationMillis = controller.elapsedDurationMillis())
        delay(50)
    }
}
