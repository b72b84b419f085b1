package ru.prirorio.voice.project

/**
 * Lower groupOrder values are separate groups; equal values may be reordered together.
 */
enum class TrackKind(
    /** Reorder group: tracks of the same group may be reordered relative to one another. */
    val groupOrder: Int,
    val label: String
) {
    /**
     * Audio has its own group, apart from video and images.
     */
    AUDIO(2, "Звук"),
    VIDEO(0, "Видео"),
    IMAGE(0, "Картинки");

    /**
     * Whether tracks of these two kinds may be reordered relative to one another. Video and image
     * layers share one group; audio stays apart.
     */
    fun sharesReorderGroup(other: TrackKind): Boolean = groupOrder == other.groupOrder
}
