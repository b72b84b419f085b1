/*
 * Defines three equalizer bands, each paired with a text label.
 */
package ru.prirorio.voice.ui

internal enum class EqBand(val label: String) { LOW("Низ"), MID("Середина"), HIGH("Верх") }
