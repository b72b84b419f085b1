package ru.prirorio.voice.ui

/** Drag state of a timeline clip. */
data class TimelineClipDragPreview(
    /** Offset of the dragged clip. */
    val offsetMillis: Long,
    /** Lane the clip is currently over. */
    val targetLaneIndex: Int,
    /** Vertical drag translation in pixels. */
    val translationYPixels: Float,
)
