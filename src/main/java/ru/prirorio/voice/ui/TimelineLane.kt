package ru.prirorio.voice.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Height of one lane row in the timeline. */
val TrackHeight: Dp = 56.dp

/** Width of the track-label column left of the lanes. */
val TrackLabelWidth: Dp = 76.dp

/**
 * Mute, solo and effects defaults come from the first clip; an empty lane is unmuted, unsoloed,
 * with effects on.
 */
data class TimelineLane(
    val trackId: String,
    val name: String,
    val kind: TimelineLaneKind,
    val trackOrder: Int,
    val clips: List<TakeUi>,
    val muted: Boolean = clips.firstOrNull()?.trackMuted == true,
    val solo: Boolean = clips.firstOrNull()?.trackSolo == true,
    val effectsEnabled: Boolean = clips.firstOrNull()?.trackEffectsEnabled ?: true,
    val colorArgb: Int = 0xFF7440ED.toInt(),
    val isPad: Boolean = false,
    val gain: Float = 1f,
    val pan: Float = 0f,
) {
    val takeIndex: Int get() = trackOrder
}
