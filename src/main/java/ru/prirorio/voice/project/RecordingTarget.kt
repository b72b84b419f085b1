/*
 * Identifies the project and track plan that a recording should target.
 */
package ru.prirorio.voice.project

data class RecordingTarget(
    val projectId: String,
    val tracks: RecordingTrackPlan,
)
