package ru.prirorio.voice.project

import kotlin.math.round
import ru.prirorio.voice.pad.PadChord

/**
 * Отдельный обрезанный прямоугольник на таймлайне.
 *
 * [trimStartMillis] и [trimEndMillis] указывают в исходный файл, [offsetMillis] задаёт
 * положение клипа на единой шкале сборки. Каждый клип хранит всю недеструктивную
 * конфигурацию: границы, fade, скорость, pad и собственную видеотрансформацию.
 */
data class StudioClip(
    val id: String,
    val sourceId: String,
    val trackId: String,
    val trimStartMillis: Long,
    val trimEndMillis: Long,
    val offsetMillis: Long,
    val videoTransform: VideoLayerTransform = VideoLayerTransform(),
    val mediaKind: ClipMediaKind = ClipMediaKind.AUDIO,
    /** Общий идентификатор видео и его аудиопары. null — обычный изолированный клип. */
    val linkGroupId: String? = null,
    val fadeInMillis: Long = 0,
    val fadeOutMillis: Long = 0,
    val fadeInCurve: FadeCurve = FadeCurve.LINEAR,
    val fadeOutCurve: FadeCurve = FadeCurve.LINEAR,
    /** Коэффициент скорости воспроизведения: >1 быстрее, <1 медленнее. */
    val speed: Float = 1f,
    /** Непустой pad допустим только у самостоятельного аудиоклипа. */
    val pad: PadChord? = null,
    val visualAdjustments: VisualAdjustments = VisualAdjustments(),
    /** Заметка к клипу; пустая строка — заметки нет. */
    val note: String = "",
) {
    init {
        require(id.isNotBlank() && sourceId.isNotBlank() && trackId.isNotBlank())
        require(trimStartMillis >= 0 && trimStartMillis < trimEndMillis)
        require(offsetMillis >= 0)
        require(fadeInMillis >= 0 && fadeOutMillis >= 0)
        // isFinite rejects NaN and infinity, so the duration division never sees them.
        require(speed.isFinite() && speed in 0.5f..30f)
        // A pad also narrows the allowed speed to at most 2.
        if (pad != null) {
            require(
                mediaKind == ClipMediaKind.AUDIO &&
                    linkGroupId == null &&
                    speed <= 2f,
            ) { "Pad — независимый аудиоклип" }
        }
        if (mediaKind == ClipMediaKind.AUDIO) {
            require(visualAdjustments.isNeutral) {
                "Настройки изображения доступны только видео и картинкам"
            }
        }
    }

    val playbackDurationMillis: Long
        get() = round((trimEndMillis - trimStartMillis).toDouble() / speed).toLong().coerceAtLeast(1L)

    /**
     * Time is not clamped to the clip, so a time before offsetMillis maps before trimStartMillis.
     * Example: offset 1000, timeline 2000, speed 2, trim start 500 gives 2500.
     */
    fun sourcePositionAt(timelineMillis: Long): Long {
        val local = timelineMillis - offsetMillis
        return trimStartMillis + round(local.toDouble() * speed).toLong()
    }
}
