package ru.prirorio.voice.pad

/**
 * A chord with root [root] and [minor] flag, placed at [atMillis].
 */
data class ChordAnchor(
    val atMillis: Long,
    val root: Int,
    val minor: Boolean
)
