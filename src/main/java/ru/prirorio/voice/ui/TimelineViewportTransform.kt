/*
 * Holds the timeline scale in dp per second and the scroll offset in milliseconds.
 */
package ru.prirorio.voice.ui

data class TimelineViewportTransform(
    val dpPerSecond: Float,
    val scrollOffsetMillis: Long,
)
