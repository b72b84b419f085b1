/*
 * Holds a snapped time and, when there is one, its target and kind.
 */
package ru.prirorio.voice.ui

data class SnapResult(
    val timeMillis: Long,
    val targetMillis: Long? = null,
    val kind: SnapKind? = null,
)
