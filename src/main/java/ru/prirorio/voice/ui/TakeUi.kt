/*
 * Holds one timeline clip as immutable UI state: its source media paths, trim window, speed,
 * offset, gain, video placement, track membership and mixer flags, fades, chord, visual
 * adjustments and note, plus one derived playback length. Edits are made by copying with changed
 * fields, since every property is a val.
 */
package ru.prirorio.voice.ui

import kotlin.math.round
import ru.prirorio.voice.pad.PadChord
import ru.prirorio.voice.project.ClipMediaKind
import ru.prirorio.voice.project.FadeCurve
import ru.prirorio.voice.project.TrackChannelMode
import ru.prirorio.voice.project.VisualAdjustments

/**
 * Several defaults come from earlier parameters: sourceId and trackId fall back to id, while
 * trackName and mediaKind are chosen from hasVideo. The playback length rounds the trimmed span
 * divided by speed, so trimming 1000 to 5000 at speed 2 gives 4000 / 2 = 2000 ms, and speed 0.5
 * gives 8000 ms.
 */
data class TakeUi(
    val id: String,
    val fileName: String,
    val durationMillis: Long,
    val trimStartMillis: Long,
    val trimEndMillis: Long,
    val hasVideo: Boolean,
    val imagePath: String? = null,
    val speed: Float = 1f,
    val audioPath: String? = null,
    val videoPath: String? = null,
    val offsetMillis: Long = 0L,
    val gain: Float = 1f,
    val videoScale: Float = 1f,
    val videoRotationDegrees: Float = 0f,
    val videoOffsetXDp: Float = 0f,
    val videoOffsetYDp: Float = 0f,
    val sourceId: String = id,
    val trackId: String = id,
    val trackName: String = if (hasVideo) "Видео" else "Звук",
    val trackOrder: Int = 0,
    val videoOffsetXNormalized: Float = 0f,
    val videoOffsetYNormalized: Float = 0f,
    val videoZIndex: Int = 0,
    val mediaKind: ClipMediaKind = if (hasVideo) ClipMediaKind.VIDEO else ClipMediaKind.AUDIO,
    val linkGroupId: String? = null,
    val trackMuted: Boolean = false,
    val trackSolo: Boolean = false,
    val trackEffectsEnabled: Boolean = true,
    val trackChannelMode: TrackChannelMode = TrackChannelMode.STEREO,
    val fadeInMillis: Long = 0L,
    val fadeOutMillis: Long = 0L,
    val fadeInCurve: FadeCurve = FadeCurve.LINEAR,
    val fadeOutCurve: FadeCurve = FadeCurve.LINEAR,
    val padChord: PadChord? = null,
    val visualAdjustments: VisualAdjustments = VisualAdjustments(),
    val videoMirrored: Boolean = false,
    val videoFill: Boolean = false,
    val note: String = "",
) {
    // Trimmed length scaled by playback speed, never below 1 ms.
    val playbackDurationMillis: Long
        get() = (round((trimEndMillis - trimStartMillis).toDouble() / speed).toLong())
            .coerceAtLeast(1L)
}
