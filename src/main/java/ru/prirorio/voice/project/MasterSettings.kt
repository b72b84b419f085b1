/*
 * Master bus settings, reduced to a limiter input gain and a social-loudness flag. The effects
 * getter rebuilds them as an EffectSettings in which only the limiter stays enabled. The
 * deprecated constructors and copy accept the older effects/enabled form and keep just the limiter
 * gain, mapping a disabled chain to 0 dB.
 */
package ru.prirorio.voice.project

import ru.prirorio.voice.effects.EffectSettings
import ru.prirorio.voice.effects.EffectType

data class MasterSettings(
    val limiterInputGainDb: Float = 0f,
    val socialLoudnessEnabled: Boolean = false,
) {
    init {
        // The gain must be 0–18 dB. Any other value, including one taken from legacy
        // EffectSettings, throws IllegalArgumentException.
        require(limiterInputGainDb in 0f..18f)
    }

    val effects: EffectSettings
        get() = EffectSettings(
            limiterInputGainDb = limiterInputGainDb,
            disabledEffects = EffectSettings.audibleTrackEffects.filter { it != EffectType.LIMITER }.toSet(),
            templateId = "master-limiter",
        )

    @Deprecated(message = "Master limiter is always enabled")
    val effectsEnabled: Boolean
        get() = true

    @Deprecated(message = "Use limiterInputGainDb")
    constructor(effects: EffectSettings) : this(
        limiterInputGainDb = effects.limiterInputGainDb,
    )

    @Deprecated(message = "Master limiter is always enabled")
    constructor(
        effects: EffectSettings = EffectSettings(),
        effectsEnabled: Boolean,
    ) : this(
        limiterInputGainDb = if (effectsEnabled) effects.limiterInputGainDb else 0f,
    )

    /**
     * Unlike the legacy constructors, this keeps the current socialLoudnessEnabled instead of
     * resetting it to false.
     */
    @Deprecated(message = "Use copy(limiterInputGainDb = ...)")
    fun copy(effects: EffectSettings = this.effects, effectsEnabled: Boolean = true): MasterSettings {
        return MasterSettings(
            limiterInputGainDb = if (effectsEnabled) effects.limiterInputGainDb else 0f,
            socialLoudnessEnabled = socialLoudnessEnabled,
        )
    }
}
