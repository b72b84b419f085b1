/*
 * Builds an anonymised summary of a project's contents for usage analytics. `from` counts tracks
 * and clips by kind, with pad tracks and the clips on them counted apart. It ORs together the
 * audible-effect bits of the qualifying audio tracks and replaces the project id with a hash
 * token. `changedEffectCodes` compares two effect settings and reports which effect groups differ.
 * Its codes 0–5 match the bit positions used by `effectMask`, so code n corresponds to bit `1 shl
 * n`.
 */
package ru.prirorio.voice.analytics

import java.security.MessageDigest
import kotlin.math.abs
import ru.prirorio.voice.effects.EffectSettings
import ru.prirorio.voice.effects.EffectType
import ru.prirorio.voice.project.ClipMediaKind
import ru.prirorio.voice.project.StudioProject
import ru.prirorio.voice.project.TrackKind

/** Снимок состава проекта: сколько дорожек/клипов каждого типа и какие эффекты реально звучат. */
data class UsageSnapshot(
    val project: String,
    val audioTracks: Int,
    val videoTracks: Int,
    val imageTracks: Int,
    val padTracks: Int,
    val audioClips: Int,
    val videoClips: Int,
    val imageClips: Int,
    val padClips: Int,
    /** Битовая маска эффектов, которые включены и меняют звук. */
    val effectsMask: Int,
    /** 1, если в проекте есть мозаика, иначе 0. */
    val mosaic: Int,
) {
    /** Снимок как событие [UsageName.PROJECT_SNAPSHOT]. */
    internal fun asEvent(seq: Long): UsageEvent = UsageEvent(
        name = UsageName.PROJECT_SNAPSHOT,
        seq = seq,
        project = project,
        snapshot = this,
    )

    /**
     * Helpers here are stateless and need no call order; only `from` and `changedEffectCodes` read
     * project or settings data.
     */
    companion object {
        /** Коды групп эффектов, у которых различаются настройки или включённость между [before] и [after]. */
        fun changedEffectCodes(before: EffectSettings, after: EffectSettings): Set<Int> {
            // A set, so a group that both changed parameters and was toggled appears once.
            val changed = mutableSetOf<Int>()
            // Each group is compared through whole lists of its parameters, so a change to any
            // single field marks the group.
            if (before.octaveDirection != after.octaveDirection || before.octaveMix != after.octaveMix) changed.add(0)
            if (
                listOf(before.eq80GainDb, before.eq250GainDb, before.eq1000GainDb, before.eq4000GainDb, before.eq12000GainDb) !=
                listOf(after.eq80GainDb, after.eq250GainDb, after.eq1000GainDb, after.eq4000GainDb, after.eq12000GainDb)
            ) changed.add(1)
            if (
                listOf(before.compression, before.compressorThresholdDb, before.compressorRatio, before.compressorAttackMs, before.compressorReleaseMs, before.compressorMakeupGainDb) !=
                listOf(after.compression, after.compressorThresholdDb, after.compressorRatio, after.compressorAttackMs, after.compressorReleaseMs, after.compressorMakeupGainDb)
            ) changed.add(2)
            if (
                listOf(before.delayTimeMs, before.delayFeedback, before.delayMix, before.delayDamping) !=
                listOf(after.delayTimeMs, after.delayFeedback, after.delayMix, after.delayDamping)
            ) changed.add(3)
            if (
                listOf(before.reverbMix, before.reverbRoomSize, before.reverbDecaySeconds) !=
                listOf(after.reverbMix, after.reverbRoomSize, after.reverbDecaySeconds)
            ) changed.add(4)
            if (
                listOf(before.limiterCeilingDb, before.limiterInputGainDb, before.limiterReleaseMs) !=
                listOf(after.limiterCeilingDb, after.limiterInputGainDb, after.limiterReleaseMs)
            ) changed.add(5)
            // Same code numbering as the checks above; an effect type missing from this map is
            // ignored when toggled.
            val codes = mapOf(EffectType.OCTAVE to 0, EffectType.EQ to 1, EffectType.COMPRESSOR to 2, EffectType.DELAY to 3, EffectType.REVERB to 4, EffectType.LIMITER to 5)
            // Эффекты, которые включили или выключили.
            for (type in before.disabledEffects.symmetricDifference(after.disabledEffects)) {
                // Example: OCTAVE disabled before and enabled after lies in the symmetric
                // difference, so code 0 is added.
                codes[type]?.let { changed.add(it) }
            }
            // An empty set means identical settings for all six groups and no on/off change.
            return changed
        }

        // Elements in exactly one of the two sets, e.g. {A,B} and {B,C} give {A,C}.
        private fun <T> Set<T>.symmetricDifference(other: Set<T>): Set<T> = (this - other) + (other - this)

        // SHA-256 of the id's UTF-8 bytes, truncated to the first 16 bytes and printed as
        // lowercase hex, always 32 characters. The same id always yields the same token, but the
        // id is not carried in the snapshot.
        fun projectToken(id: String): String =
            MessageDigest.getInstance("SHA-256").digest(id.toByteArray())
                .take(16).joinToString("") { "%02x".format(it) }

        fun from(project: StudioProject): UsageSnapshot {
            // Аудио-дорожки считаются без пэдов; пэд-дорожки и их клипы считаются отдельно.
            val audioTracks = project.tracks.count { it.kind == TrackKind.AUDIO && it.pad == null }
            // Any track with a pad counts here regardless of its kind.
            val padTracks   = project.tracks.count { it.pad != null }
            // Track ids used below to split clips between audio and pad counts.
            val padTrackIds = project.tracks.filter { it.pad != null }.map { it.id }.toSet()
            // Маска объединяет эффекты всех аудио-дорожек без пэда, у которых эффекты включены.
            var effectsMask = 0
            for (track in project.tracks) {
                // Tracks with effects switched off at track level contribute nothing, even if
                // individual effects are enabled.
                if (track.kind == TrackKind.AUDIO && track.pad == null && track.effectsEnabled) {
                    // Example: one track yields 0x1 and another 0x4, so the mask becomes 0x5.
                    effectsMask = effectsMask or effectMask(track.effects)
                }
            }
            // Video and image counts ignore pads, while padClips counts clips of any media kind on
            // pad tracks.
            return UsageSnapshot(
                project = projectToken(project.id),
                audioTracks = audioTracks,
                videoTracks = project.tracks.count { it.kind == TrackKind.VIDEO },
                imageTracks = project.tracks.count { it.kind == TrackKind.IMAGE },
                padTracks   = padTracks,
                audioClips  = project.clips.count { it.mediaKind == ClipMediaKind.AUDIO && it.trackId !in padTrackIds },
                videoClips  = project.clips.count { it.mediaKind == ClipMediaKind.VIDEO },
                imageClips  = project.clips.count { it.mediaKind == ClipMediaKind.IMAGE },
                padClips    = project.clips.count { it.trackId in padTrackIds },
                effectsMask = effectsMask,
                mosaic      = if (project.mosaic != null) 1 else 0,
            )
        }

        /** Битовая маска эффектов из [EffectSettings], которые включены и реально меняют звук. */
        private fun effectMask(e: EffectSettings): Int {
            // A fresh `EffectSettings()` supplies the default values that compressor and limiter
            // parameters are compared against.
            val d = EffectSettings()
            var mask = 0
            // Октава учитывается только при mix > 0.
            if (enabled(e, EffectType.OCTAVE) && e.octaveMix > 0f) mask = mask or 0x1
            // EQ учитывается, только если хотя бы одна полоса усилена или ослаблена больше чем на 0.01 дБ.
            if (enabled(e, EffectType.EQ) && listOf(e.eq80GainDb, e.eq250GainDb, e.eq1000GainDb, e.eq4000GainDb, e.eq12000GainDb).any { abs(it) > 0.01f }) {
                // Example: EQ enabled with the 1 kHz band at -0.5 dB sets 0x2; all bands within
                // ±0.01 dB leave it unset.
                mask = mask or 0x2
            }
            // The compressor counts only if any of its six parameters differs from the default.
            if (enabled(e, EffectType.COMPRESSOR) &&
                (e.compression != d.compression ||
                    e.compressorThresholdDb != d.compressorThresholdDb ||
                    e.compressorRatio != d.compressorRatio ||
                    e.compressorAttackMs != d.compressorAttackMs ||
                    e.compressorReleaseMs != d.compressorReleaseMs ||
                    e.compressorMakeupGainDb != d.compressorMakeupGainDb)
            ) {
                mask = mask or 0x4
            }
            // Example: delay mix 0.3 plus reverb mix 0.2, both enabled, gives 0x8 or 0x10 = 0x18.
            if (enabled(e, EffectType.DELAY) && e.delayMix > 0f) mask = mask or 0x8
            if (enabled(e, EffectType.REVERB) && e.reverbMix > 0f) mask = mask or 0x10
            if (enabled(e, EffectType.LIMITER)) {
                // Как и у компрессора: лимитер учитывается, только если его параметры отличаются от значений
                // по умолчанию.
                if (e.limiterInputGainDb != d.limiterInputGainDb ||
                    e.limiterCeilingDb != d.limiterCeilingDb ||
                    e.limiterReleaseMs != d.limiterReleaseMs
                ) {
                    mask = mask or 0x20
                }
            }
            // Result uses bits 0x1–0x20 only, so it ranges from 0 to 63.
            return mask
        }

        /** Эффект «включён», если его нет в списке отключённых. */
        private fun enabled(e: EffectSettings, type: EffectType): Boolean = type !in e.disabledEffects
    }
}
