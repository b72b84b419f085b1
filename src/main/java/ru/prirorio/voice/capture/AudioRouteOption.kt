package ru.prirorio.voice.capture

/**
 * An audio input or output the user can pick; advancedInput marks inputs shown only on request,
 * advertisedChannelCounts is what the device reports (empty when unknown).
 */
data class AudioRouteOption(
    val id: Int,
    val label: String,
    val advancedInput: Boolean = false,
    val advertisedChannelCounts: List<Int> = emptyList(),
)
