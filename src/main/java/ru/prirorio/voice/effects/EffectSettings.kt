/*
 * Holds an immutable, serializable set of track effect parameters and validates every value when
 * constructed. Defaults chain from earlier parameters: the low, mid and high gains seed the five
 * EQ bands, and reverb seeds reverbMix. sanitizedForCurrentTrackProcessing derives a copy for the
 * audible effect chain. It resets volume and denoise, and normalises the effect order and the
 * disabled set against audibleTrackEffects.
 */
package ru.prirorio.voice.effects

import java.io.Serializable

/**
 * Default arguments are evaluated left to right, so EffectSettings(lowGainDb = 6f) yields
 * eq80GainDb and eq250GainDb of 6 dB, while the other bands stay at 0 dB.
 */
data class EffectSettings(
    val volume: Float = 1.0f,
    val denoiseStrength: Float = 0.0f,
    val lowGainDb: Float = 0.0f,
    val midGainDb: Float = 0.0f,
    val highGainDb: Float = 0.0f,
    val compression: Float = 0.0f,
    val reverb: Float = 0.0f,
    val eq80GainDb: Float = lowGainDb,
    val eq250GainDb: Float = lowGainDb,
    val eq1000GainDb: Float = midGainDb,
    val eq4000GainDb: Float = highGainDb,
    val eq12000GainDb: Float = highGainDb,
    val compressorThresholdDb: Float = -18f,
    val compressorRatio: Float = 4f,
    val compressorAttackMs: Float = 12f,
    val compressorReleaseMs: Float = 120f,
    val compressorMakeupGainDb: Float = 3f,
    val limiterCeilingDb: Float = -1f,
    val limiterInputGainDb: Float = 0f,
    val limiterReleaseMs: Float = 100f,
    val reverbMix: Float = reverb,
    val reverbRoomSize: Float = 0.42f,
    val reverbDecaySeconds: Float = 1.6f,
    val delayTimeMs: Float = 280f,
    val delayFeedback: Float = 0.28f,
    val delayMix: Float = 0f,
    val delayDamping: Float = 0.45f,
    val effectOrder: List<EffectType> = audibleTrackEffects,
    val disabledEffects: Set<EffectType> = emptySet(),
    val templateId: String = "manual",
    val pan: Float = 0f,
    val octaveDirection: Int = 1,
    val octaveMix: Float = 0f,
) : Serializable {
    /**
     * Runs on every construction, including copy(), so any out-of-range value makes construction
     * throw IllegalArgumentException; all ranges are inclusive at both ends.
     */
    init {
        require(volume in 0f..2f) { "Volume must be between 0 and 2" }
        require(denoiseStrength in 0f..1f) { "Denoise strength must be between 0 and 1" }
        require(lowGainDb in -12f..12f) { "Low EQ must be between -12 and 12 dB" }
        require(midGainDb in -12f..12f) { "Mid EQ must be between -12 and 12 dB" }
        require(highGainDb in -12f..12f) { "High EQ must be between -12 and 12 dB" }
        require(compression in 0f..1f) { "Compression must be between 0 and 1" }
        require(reverb in 0f..1f) { "Reverb must be between 0 and 1" }
        listOf(eq80GainDb, eq250GainDb, eq1000GainDb, eq4000GainDb, eq12000GainDb).forEach {
            require(it in -12f..12f) { "Five-band EQ must be between -12 and 12 dB" }
        }
        require(compressorThresholdDb in -60f..0f)
        require(compressorRatio in 1f..20f)
        require(compressorAttackMs in 1f..100f)
        require(compressorReleaseMs in 20f..500f)
        require(compressorMakeupGainDb in 0f..18f)
        require(limiterCeilingDb in -12f..0f)
        require(limiterInputGainDb in 0f..18f)
        require(limiterReleaseMs in 20f..500f)
        require(reverbMix in 0f..1f)
        require(reverbRoomSize in 0f..1f)
        require(reverbDecaySeconds in 0.2f..5f)
        require(delayTimeMs in 80f..800f)
        require(delayFeedback in 0f..0.55f)
        require(delayMix in 0f..0.5f)
        require(delayDamping in 0f..1f)
        // Duplicates are rejected, but effectOrder may omit effect types or be empty.
        require(effectOrder.distinct().size == effectOrder.size)
        require(effectOrder.all { it in EffectType.entries })
        require(disabledEffects.all { it in EffectType.entries })
        require(templateId.isNotBlank())
        require(pan in -1f..1f)
        require(octaveDirection == -1 || octaveDirection == 1)
        require(octaveMix.isFinite() && octaveMix in 0f..1f)
    }

    /**
     * Keeps the caller's order for audible effects and appends any missing ones in canonical
     * order. For example, [REVERB, EQ] becomes [REVERB, EQ, OCTAVE, COMPRESSOR, DELAY, LIMITER].
     */
    fun sanitizedForCurrentTrackProcessing(): EffectSettings {
        val sanitizedOrder = effectOrder
            .filter { it in audibleTrackEffects }
            .distinct()
            .let { current -> current + audibleTrackEffects.filterNot { it in current } }
        // An out-of-range delay time resets all delay parameters to their defaults
        val hasValidDelayTime = delayTimeMs in 80f..800f
        // copy() re-runs the init checks, so the returned settings satisfy the same ranges; volume
        // is forced to 1 and denoise to 0 for track processing.
        return copy(
            volume = 1f,
            denoiseStrength = 0f,
            delayTimeMs = if (hasValidDelayTime) delayTimeMs else 280f,
            delayFeedback = if (hasValidDelayTime) delayFeedback else 0.28f,
            delayDamping = if (hasValidDelayTime) delayDamping else 0.45f,
            effectOrder = sanitizedOrder,
            disabledEffects = disabledEffects.filter { it in audibleTrackEffects }.toSet(),
            octaveDirection = if (octaveDirection == -1) -1 else 1,
            octaveMix = octaveMix.takeIf { it.isFinite() && it in 0f..1f } ?: 0f,
        )
    }

    companion object {
        /**
         * Java serialization compares this id when reading a stream, so changing it stops
         * previously serialized instances from deserializing.
         */
        private const val serialVersionUID: Long = -2_984_581_506_652_393_156L

        /**
         * Gives both the default effectOrder and the canonical order that sanitizing appends from;
         * it is also the only set of types that a sanitized order or disabled set can contain.
         */
        val audibleTrackEffects: List<EffectType> = listOf(
            EffectType.OCTAVE,
            EffectType.EQ,
            EffectType.COMPRESSOR,
            EffectType.DELAY,
            EffectType.REVERB,
            EffectType.LIMITER,
        )
    }
}
