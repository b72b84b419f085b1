/*
 * Track ids for a recording; the video track id is optional.
 */
package ru.prirorio.voice.project

data class RecordingTrackPlan(
    val videoTrackId: String?,
    val audioTrackId: String,
)
