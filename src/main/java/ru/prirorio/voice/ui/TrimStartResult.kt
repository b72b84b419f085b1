/*
 * Pairs a trim start and an offset, both in milliseconds, as one result.
 */
package ru.prirorio.voice.ui

data class TrimStartResult(
    val trimStartMillis: Long,
    val offsetMillis: Long,
)
