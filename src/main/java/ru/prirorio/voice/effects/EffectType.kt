/*
 * Lists the effect kinds available to the voice effect code.
 */
package ru.prirorio.voice.effects

enum class EffectType {
    DENOISE,
    EQ,
    COMPRESSOR,
    LIMITER,
    REVERB,
    OCTAVE,
    DELAY,
    VOLUME,
}
