/*
 * Holds the trim window, audio offset, colour adjustments and loudness profile for a final export,
 * and can clamp all of them into valid ranges for a given clip length.
 */
package ru.prirorio.voice.export

data class ExportFinalizationSettings(
    val trimStartMillis: Long = 0L,
    val trimEndMillis: Long? = null,
    val audioOffsetMillis: Long = 0L,
    val brightness: Float = 0f,
    val contrast: Float = 1f,
    val saturation: Float = 1f,
    val loudnessProfile: LoudnessProfile = LoudnessProfile.SOCIAL
) {
    /**
     * Requires a positive duration and returns a clamped copy. The start is kept in 0..duration-1,
     * so the end range start+1..duration is never empty and the window is always at least one
     * millisecond long. A missing end means the full duration. For example, with duration 5000,
     * start 7000 and end 3000, the result is start 4999 and end 5000.
     */
    fun sanitizedForDuration(durationMillis: Long): ExportFinalizationSettings {
        require(durationMillis > 0) { "Финализации нужен видимый материал" }
        val start = trimStartMillis.coerceIn(0L, durationMillis - 1L)
        return copy(
            trimStartMillis = start,
            trimEndMillis = (trimEndMillis ?: durationMillis).coerceIn(start + 1L, durationMillis),
            audioOffsetMillis = audioOffsetMillis.coerceIn(MIN_AUDIO_OFFSET_MILLIS, MAX_AUDIO_OFFSET_MILLIS),
            brightness = brightness.coerceIn(MIN_BRIGHTNESS, MAX_BRIGHTNESS),
            contrast = contrast.coerceIn(MIN_CONTRAST, MAX_CONTRAST),
            saturation = saturation.coerceIn(MIN_SATURATION, MAX_SATURATION)
        )
    }

    companion object {
        /**
         * Audio may be shifted by at most one second in either direction.
         */
        const val MIN_AUDIO_OFFSET_MILLIS: Long = -1_000L
        const val MAX_AUDIO_OFFSET_MILLIS: Long = 1_000L
        const val MIN_BRIGHTNESS: Float = -1f
        const val MAX_BRIGHTNESS: Float = 1f
        const val MIN_CONTRAST: Float = 0f
        const val MAX_CONTRAST: Float = 2f
        const val MIN_SATURATION: Float = 0f
        const val MAX_SATURATION: Float = 2f
    }
}
