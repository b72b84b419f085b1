/*
 * Holds tempo and meter, defaulting to 120 bpm in 4/4 with an accent on beat one. init rejects
 * out-of-range values and needs one accent per numerator beat.
 */
package ru.prirorio.voice.pad

data class ProjectTempo(
    val bpm: Int = 120,
    val beatOriginMillis: Long = 0L,
    val numerator: Int = 4,
    val denominator: Int = 4,
    val accents: List<Boolean> = listOf(true, false, false, false),
) {
    init {
        require(bpm in 40..240)
        require(beatOriginMillis >= 0L)
        require(numerator in 1..16)
        require(denominator in listOf(2, 4, 8, 16))
        require(accents.size == numerator)
    }
}
