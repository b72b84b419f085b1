/*
 * Holds one pad note's pitch, timing and velocity, and rejects out-of-range values at
 * construction.
 */
package ru.prirorio.voice.pad

data class PadLocalNote(
    val midiNote: Int,
    val offsetMillis: Long,
    val durationMillis: Long,
    val velocity: Float = 0.20f
) {
    init {
        require(midiNote in 24..108)
        require(offsetMillis >= 0L && durationMillis in 1L..86_400_000L)
        // Keeps offset plus duration from overflowing a Long.
        require(offsetMillis <= Long.MAX_VALUE - durationMillis)
        require(velocity.isFinite() && velocity in 0f..1f)
    }
}
