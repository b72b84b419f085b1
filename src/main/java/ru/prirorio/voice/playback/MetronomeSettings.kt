/*
 * Metronome configuration whose init rejects out-of-range values with IllegalArgumentException,
 * including values set through copy.
 */
package ru.prirorio.voice.playback

data class MetronomeSettings(
    val enabled: Boolean = false,
    val bpm: Int = 120,
    val volume: Int = 50,
    val numerator: Int = 4,
    val denominator: Int = 4,
    val accents: List<Boolean> = listOf(true, false, false, false)
) {
    init {
        require(bpm in 40..240)
        require(volume in 0..100)
        require(numerator in 1..16)
        require(denominator in listOf(2, 4, 8, 16))
        // copy(numerator = 3) throws unless accents also gets three entries.
        require(accents.size == numerator)
    }
}
