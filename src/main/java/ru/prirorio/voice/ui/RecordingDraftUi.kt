/*
 * Holds a recording draft's start time and capture kind, with fixed default track and project ids.
 */
package ru.prirorio.voice.ui

data class RecordingDraftUi(
    val startMillis: Long,
    val kind: CaptureKind,
    val audioTrackId: String = "__recording_audio_track",
    val videoTrackId: String? = null,
    val projectId: String = "__current_project",
)
