/*
 * Saves EffectSettings into java.util.Properties and loads them back, with each entry keyed by a
 * caller-given prefix plus a field name. encode sanitizes the settings, writes the numeric fields
 * listed in its map as text, and writes the effect order and disabled set as comma-joined enum
 * names. decode reads the keys back, takes the value from a fresh EffectSettings for any missing
 * key, parses the name lists and sanitizes the result. Both calls must use the same prefix, and
 * distinct prefixes let several settings share one Properties.
 */
package ru.prirorio.voice.effects

import java.util.Properties

internal object EffectPresetCodec {
    /**
     * Each listed field goes under "$key.name", so key "p" gives "p.pan". Float text from toString
     * parses back to the same Float. The return value is what setProperty returns for the
     * disabled-effects key, which is that key's previous value or null.
     */
    fun encode(properties: Properties, key: String, value: EffectSettings): Any? {
        // Only the sanitized copy is written; the caller's settings are not stored as given.
        val effects = value.sanitizedForCurrentTrackProcessing()
        // Float and Int values both go through toString. The linked map only fixes the order of
        // the writes.
        linkedMapOf(
            "pan" to effects.pan,
            "lowGainDb" to effects.lowGainDb,
            "midGainDb" to effects.midGainDb,
            "highGainDb" to effects.highGainDb,
            "compression" to effects.compression,
            "reverb" to effects.reverb,
            "eq80GainDb" to effects.eq80GainDb,
            "eq250GainDb" to effects.eq250GainDb,
            "eq1000GainDb" to effects.eq1000GainDb,
            "eq4000GainDb" to effects.eq4000GainDb,
            "eq12000GainDb" to effects.eq12000GainDb,
            "compressorThresholdDb" to effects.compressorThresholdDb,
            "compressorRatio" to effects.compressorRatio,
            "compressorAttackMs" to effects.compressorAttackMs,
            "compressorReleaseMs" to effects.compressorReleaseMs,
            "compressorMakeupGainDb" to effects.compressorMakeupGainDb,
            "limiterCeilingDb" to effects.limiterCeilingDb,
            "limiterInputGainDb" to effects.limiterInputGainDb,
            "limiterReleaseMs" to effects.limiterReleaseMs,
            "reverbMix" to effects.reverbMix,
            "reverbRoomSize" to effects.reverbRoomSize,
            "reverbDecaySeconds" to effects.reverbDecaySeconds,
            "delayTimeMs" to effects.delayTimeMs,
            "delayFeedback" to effects.delayFeedback,
            "delayMix" to effects.delayMix,
            "delayDamping" to effects.delayDamping,
            "octaveDirection" to effects.octaveDirection,
            "octaveMix" to effects.octaveMix,
        ).forEach { (name, number) ->
            properties.setProperty("$key.$name", number.toString())
        }

        // Enum names are joined with commas, so the order is kept. An empty list writes an empty
        // string, which decodeTypes reads back as an empty list.
        properties.setProperty("$key.effectOrder", effects.effectOrder.joinToString(",") { it.name })
        return properties.setProperty("$key.disabledEffects", effects.disabledEffects.joinToString(",") { it.name })
    }

    /**
     * Any absent key falls back to the value in a default EffectSettings, so partial property sets
     * still load. A present but malformed number throws from toFloat or toInt.
     */
    fun decode(properties: Properties, key: String): EffectSettings {
        val defaults = EffectSettings()
        // Sanitizing the decoded result applies the same rules to loaded values that encode
        // applied before writing.
        return EffectSettings(
            volume = properties.decodeNumber(key, "volume", defaults.volume),
            pan = properties.decodeNumber(key, "pan", defaults.pan),
            denoiseStrength = properties.decodeNumber(key, "denoiseStrength", defaults.denoiseStrength),
            lowGainDb = properties.decodeNumber(key, "lowGainDb", defaults.lowGainDb),
            midGainDb = properties.decodeNumber(key, "midGainDb", defaults.midGainDb),
            highGainDb = properties.decodeNumber(key, "highGainDb", defaults.highGainDb),
            compression = properties.decodeNumber(key, "compression", defaults.compression),
            reverb = properties.decodeNumber(key, "reverb", defaults.reverb),
            eq80GainDb = properties.decodeNumber(key, "eq80GainDb", defaults.eq80GainDb),
            eq250GainDb = properties.decodeNumber(key, "eq250GainDb", defaults.eq250GainDb),
            eq1000GainDb = properties.decodeNumber(key, "eq1000GainDb", defaults.eq1000GainDb),
            eq4000GainDb = properties.decodeNumber(key, "eq4000GainDb", defaults.eq4000GainDb),
            eq12000GainDb = properties.decodeNumber(key, "eq12000GainDb", defaults.eq12000GainDb),
            compressorThresholdDb = properties.decodeNumber(key, "compressorThresholdDb", defaults.compressorThresholdDb),
            compressorRatio = properties.decodeNumber(key, "compressorRatio", defaults.compressorRatio),
            compressorAttackMs = properties.decodeNumber(key, "compressorAttackMs", defaults.compressorAttackMs),
            compressorReleaseMs = properties.decodeNumber(key, "compressorReleaseMs", defaults.compressorReleaseMs),
            compressorMakeupGainDb = properties.decodeNumber(key, "compressorMakeupGainDb", defaults.compressorMakeupGainDb),
            limiterCeilingDb = properties.decodeNumber(key, "limiterCeilingDb", defaults.limiterCeilingDb),
            limiterInputGainDb = properties.decodeNumber(key, "limiterInputGainDb", defaults.limiterInputGainDb),
            limiterReleaseMs = properties.decodeNumber(key, "limiterReleaseMs", defaults.limiterReleaseMs),
            reverbMix = properties.decodeNumber(key, "reverbMix", defaults.reverbMix),
            reverbRoomSize = properties.decodeNumber(key, "reverbRoomSize", defaults.reverbRoomSize),
            reverbDecaySeconds = properties.decodeNumber(key, "reverbDecaySeconds", defaults.reverbDecaySeconds),
            delayTimeMs = properties.decodeNumber(key, "delayTimeMs", defaults.delayTimeMs),
            delayFeedback = properties.decodeNumber(key, "delayFeedback", defaults.delayFeedback),
            delayMix = properties.decodeNumber(key, "delayMix", defaults.delayMix),
            delayDamping = properties.decodeNumber(key, "delayDamping", defaults.delayDamping),
            octaveDirection = properties.decodeInteger(key, "octaveDirection", defaults.octaveDirection),
            octaveMix = properties.decodeNumber(key, "octaveMix", defaults.octaveMix),
            effectOrder = properties.decodeTypes(key, "effectOrder"),
            disabledEffects = properties.decodeTypes(key, "disabledEffects").toSet(),
        ).sanitizedForCurrentTrackProcessing()
    }

    /**
     * Only a missing key gives the default. Non-numeric text throws NumberFormatException, which
     * is not caught here.
     */
    private fun Properties.decodeNumber(key: String, name: String, default: Float): Float {
        return getProperty("$key.$name")?.toFloat() ?: default
    }

    /**
     * octaveDirection is an Int, so it is parsed with toInt, and text such as "1.0" would throw.
     */
    private fun Properties.decodeInteger(key: String, name: String, default: Int): Int {
        return getProperty("$key.$name")?.toInt() ?: default
    }

    /**
     * A missing key becomes "", which splits into one empty name. That name, and any unknown one,
     * fails valueOf and is dropped. The list keeps only known types in stored order, duplicates
     * included.
     */
    private fun Properties.decodeTypes(key: String, name: String): List<EffectType> {
        return (getProperty("$key.$name").orEmpty())
            .split(',')
            .mapNotNull { type -> runCatching { EffectType.valueOf(type) }.getOrNull() }
    }
}
