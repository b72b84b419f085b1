/*
 * Immutable display state for one track: its identity, kind, order, mute, solo and effects flags,
 * plus mix and color settings.
 */
package ru.prirorio.voice.ui

import ru.prirorio.voice.pad.PadSettings
import ru.prirorio.voice.project.TrackChannelMode
import ru.prirorio.voice.project.TrackKind

/**
 * Defaults give a stereo track with gain 1, pan 0 and no pad settings; as a data class, changes go
 * through copy().
 */
data class TrackUi(
    val id: String,
    val name: String,
    val kind: TrackKind,
    val order: Int,
    val muted: Boolean,
    val solo: Boolean,
    val effectsEnabled: Boolean,
    // Default track color (opaque purple)
    val colorArgb: Int = 0xFF7440ED.toInt(),
    val channelMode: TrackChannelMode = TrackChannelMode.STEREO,
    val padSettings: PadSettings? = null,
    val gain: Float = 1f,
    val pan: Float = 0f,
)
