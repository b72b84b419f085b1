package ru.prirorio.voice.ui

import ru.prirorio.voice.capture.InterruptedRecordingRecovery
import ru.prirorio.voice.capture.RecordingRecoveryReport

/**
 * Runs a new recovery pass over the model's recordings directory and returns its report.
 */
internal suspend fun recoverInterruptedRecordings(model: RecorderViewModel): RecordingRecoveryReport =
    InterruptedRecordingRecovery().recover(model.recordingsDirectory)
