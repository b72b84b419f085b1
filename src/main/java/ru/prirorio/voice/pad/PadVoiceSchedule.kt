/*
 * Builds a pad's voice events: each chord note spanning its whole region at the settings level,
 * plus each region's local notes mapped into project time. Events with the same MIDI note and
 * velocity that overlap or touch merge into one, keeping every absorbed gain region. The result is
 * ordered by start, then note.
 */
package ru.prirorio.voice.pad

import kotlin.math.round

object PadVoiceSchedule {
    fun events(
        regions: List<PadRegion>,
        settings: PadSettings,
    ): List<PadVoiceEvent> {
        // One enveloped region gives every event a gain region; otherwise all lists stay empty.
        val enveloped = regions.any {
            it.fadeInMillis > 0L || it.fadeOutMillis > 0L || it.crossfades.isNotEmpty()
        }
        return regions.flatMap { region ->
            PadMusic.notes(region.chord, settings).map {
                event(
                    enveloped,
                    region,
                    it,
                    region.startMillis,
                    region.endMillis,
                    settings.level,
                )
            } +
                region.chord.localNotes.mapNotNull { note ->
                    val start = maxOf(
                        region.startMillis,
                        region.startMillis + round((note.offsetMillis - region.trimStartMillis).toDouble() / region.speed).toLong(),
                    )
                    // A local note at 600 lasting 400, with region start 1000, trim 200 and speed
                    // 2, maps to 1200..1400. Notes left with no length are dropped.
                    val end = minOf(
                        region.endMillis,
                        region.startMillis + round((note.offsetMillis + note.durationMillis - region.trimStartMillis).toDouble() / region.speed).toLong(),
                    )
                    if (end > start) event(enveloped, region, note.midiNote, start, end, note.velocity) else null
                }
        }.groupBy { it.midiNote to it.velocity }
            .flatMap { (_, voiceEvents) ->
                buildList {
                    var pending: PadVoiceEvent? = null
                    var envelopes = mutableListOf<PadVoiceGainRegion>()
                    // Replaces the kept event's gain regions with those collected from its run.
                    fun flush() {
                        pending?.let { add(it.copy(gainRegions = envelopes.toList())) }
                        envelopes = mutableListOf()
                    }
                    for (event in voiceEvents.sortedBy { it.startMillis }) {
                        val current = pending
                        // A start equal to the pending end still merges.
                        if (current == null || event.startMillis > current.endMillis) {
                            flush()
                            pending = event
                        } else {
                            pending = current.copy(endMillis = maxOf(current.endMillis, event.endMillis))
                        }
                        // Added after any flush, so these regions go to the event's own run.
                        envelopes += event.gainRegions
                    }
                    flush()
                }
            }.sortedWith(compareBy<PadVoiceEvent> { it.startMillis }.thenBy { it.midiNote })
    }

    private fun event(
        enveloped: Boolean,
        region: PadRegion,
        midiNote: Int,
        startMillis: Long,
        endMillis: Long,
        velocity: Float,
    ) = PadVoiceEvent(
        midiNote,
        startMillis,
        endMillis,
        velocity,
        if (enveloped) listOf(PadVoiceGainRegion(startMillis, endMillis, region)) else emptyList(),
    )
}
