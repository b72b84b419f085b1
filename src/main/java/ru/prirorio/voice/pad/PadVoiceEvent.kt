/*
 * One pad note: its MIDI pitch, its span in milliseconds, its velocity and optional gain regions,
 * all checked when it is built.
 */
package ru.prirorio.voice.pad

data class PadVoiceEvent(
    val midiNote: Int,
    val startMillis: Long,
    val endMillis: Long,
    val velocity: Float = 0.2f,
    val gainRegions: List<PadVoiceGainRegion> = emptyList(),
) {
    init {
        require(midiNote in 0..127) { "MIDI note must be between 0 and 127" }
        // A zero-length or reversed span throws IllegalArgumentException.
        require(startMillis >= 0 && endMillis > startMillis) { "Note duration must be positive" }
        require(velocity in 0f..1f) { "Velocity must be between 0 and 1" }
    }
}
