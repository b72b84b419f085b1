/*
 * Pairs a packed ARGB colour with its label for palette choices.
 */
package ru.prirorio.voice.project

data class TrackColorOption(
    val argb: Int,
    val label: String
)
