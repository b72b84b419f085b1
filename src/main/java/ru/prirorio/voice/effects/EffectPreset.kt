/*
 * Pairs an EffectSettings with an id and a display name.
 */
package ru.prirorio.voice.effects

data class EffectPreset(
    val id: String,
    val name: String,
    val settings: EffectSettings,
)
