/*
 * Checks the rules on EffectSettings: sanitising for the track chain, the Properties preset codec,
 * and matching settings back to a CompressionStrength. Sanitising is the reference the codec is
 * held to, because a decoded preset must equal the sanitised original rather than the original
 * itself.
 */
package ru.prirorio.voice.effects

import java.util.Properties
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import ru.prirorio.voice.effects.EffectType.COMPRESSOR
import ru.prirorio.voice.effects.EffectType.DELAY
import ru.prirorio.voice.effects.EffectType.DENOISE
import ru.prirorio.voice.effects.EffectType.EQ
import ru.prirorio.voice.effects.EffectType.LIMITER
import ru.prirorio.voice.effects.EffectType.OCTAVE
import ru.prirorio.voice.effects.EffectType.REVERB
import ru.prirorio.voice.effects.EffectType.VOLUME

class EffectRulesTest {
    @Test
    fun sanitisingKeepsEachAudibleEffectOnceAndDropsVolumeAndDenoise() {
        val settings = EffectSettings(
            volume = 0.5f, denoiseStrength = 1f, reverbMix = 0.3f,
            effectOrder = listOf(DELAY, DENOISE, EQ), disabledEffects = setOf(VOLUME, REVERB),
        ).sanitizedForCurrentTrackProcessing()
        // DENOISE is dropped and the listed effects keep their order. The audible effects that are
        // missing are appended: OCTAVE, COMPRESSOR, REVERB, LIMITER.
        assertEquals(listOf(DELAY, EQ, OCTAVE, COMPRESSOR, REVERB, LIMITER), settings.effectOrder)
        // VOLUME leaves the disabled set along with the effect itself, while REVERB stays
        // disabled.
        assertEquals(setOf(REVERB), settings.disabledEffects)
        // Volume resets to 1 and denoise to 0, but the mix of the disabled reverb is kept at 0.3.
        assertEquals(listOf(1f, 0f, 0.3f), listOf(settings.volume, settings.denoiseStrength, settings.reverbMix))
        // A duplicate in the order is refused as soon as the settings are built.
        assertThrows(IllegalArgumentException::class.java) { EffectSettings(effectOrder = listOf(EQ, EQ)) }
    }

    @Test
    fun presetCodecRoundTripsAndRejectsBadInput() {
        val settings = EffectSettings(
            volume = 1.5f, denoiseStrength = 0.5f, pan = -0.5f, eq1000GainDb = 4f, compression = 1f, compressorRatio = 6f,
            reverbMix = 0.3f, delayMix = 0.2f, octaveDirection = -1, octaveMix = 0.4f,
            effectOrder = listOf(REVERB, EQ), disabledEffects = setOf(DELAY, VOLUME),
        )
        val properties = Properties()
        // Keys are written under the prefix "p", as the "p.effectOrder" and "p.compressorRatio"
        // edits below show.
        EffectPresetCodec.encode(properties, "p", settings)
        // What comes back is what the track chain plays: volume and denoise are not kept.
        assertEquals(settings.sanitizedForCurrentTrackProcessing(), EffectPresetCodec.decode(properties, "p"))

        // Unknown effect names are skipped; a malformed or out-of-range number rejects the preset.
        properties.setProperty("p.effectOrder", "DELAY,WAH")
        // The unknown WAH is skipped and DELAY stays first. The fill then puts OCTAVE before EQ,
        // the same append order as in sanitising.
        assertEquals(listOf(DELAY, OCTAVE, EQ, COMPRESSOR, REVERB, LIMITER), EffectPresetCodec.decode(properties, "p").effectOrder)
        // The same Properties object is edited in place, so this decode still reads the order set
        // above.
        properties.setProperty("p.compressorRatio", "50")
        assertThrows(IllegalArgumentException::class.java) { EffectPresetCodec.decode(properties, "p") }
        properties.setProperty("p.compressorRatio", "шесть")
        assertThrows(NumberFormatException::class.java) { EffectPresetCodec.decode(properties, "p") }
    }

    @Test
    fun compressionStrengthMatchesOnlyItsOwnUntouchedSettings() {
        // reverbMix 0.2 has nothing to do with compression, so matching has to ignore it.
        CompressionStrength.entries.forEach { strength ->
            assertEquals(strength, CompressionStrength.matching(strength.applyTo(EffectSettings(reverbMix = 0.2f))))
        }
        // Default settings match no strength.
        assertNull(CompressionStrength.matching(EffectSettings()))
        // Changing one field that a strength sets, here the ratio, breaks the match.
        assertNull(CompressionStrength.matching(CompressionStrength.MEDIUM.applyTo(EffectSettings()).copy(compressorRatio = 5f)))
    }
}
