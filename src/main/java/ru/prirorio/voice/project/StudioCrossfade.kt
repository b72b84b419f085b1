package ru.prirorio.voice.project

/**
 * Перекрёстный fade между двумя клипами.
 *
 * id всегда производный от неупорядоченной пары клипов.
 */
data class StudioCrossfade(
    val firstClipId: String,
    val secondClipId: String,
    val startMillis: Long,
    val endMillis: Long,
    val curve: FadeCurve = FadeCurve.LINEAR,
) {
    init {
        require(firstClipId != secondClipId)
        require(startMillis < endMillis)
    }

    /**
     * Sorting makes the id independent of clip order: ("b", "a") and ("a", "b") both give "a|b".
     */
    val id: String
        get() = listOf(firstClipId, secondClipId).sorted().joinToString("|")
}
