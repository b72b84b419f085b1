package ru.prirorio.voice.pad

import ru.prirorio.voice.project.FadeCurve

/** Один сегмент дорожки аккомпанемента: тон аккорда, кусок на таймлайне и фейды. */
data class PadRegion(
    val chord: PadChord,
    val startMillis: Long,
    val endMillis: Long,
    /** Сколько начала тона скрыто обрезкой левого края, в мс. */
    val trimStartMillis: Long = 0L,
    val speed: Float = 1f,
    val fadeInMillis: Long = 0L,
    val fadeOutMillis: Long = 0L,
    val fadeInCurve: FadeCurve = FadeCurve.LINEAR,
    val fadeOutCurve: FadeCurve = FadeCurve.LINEAR,
    /** Кроссфейды региона. */
    val crossfades: List<PadCrossfade> = emptyList(),
) {
    init {
        // A region must have positive length; a zero-length region (end equal to start) throws
        // IllegalArgumentException.
        require(startMillis >= 0 && endMillis > startMillis)
        require(trimStartMillis >= 0)
        // NaN and infinity fail isFinite, and zero or negative speed is rejected, so speed is
        // always a usable positive rate.
        require(speed.isFinite() && speed > 0)
        require(fadeInMillis >= 0 && fadeOutMillis >= 0)
    }
}
