/*
 * Holds the position where playback of a project began; begin records it, and stop returns it and
 * clears it.
 */
package ru.prirorio.voice.playback

/** Запоминает позицию, с которой началось воспроизведение проекта, и возвращает её при остановке. */
class PlaybackSessionOrigin {
    private var projectId: String? = null
    private var originMillis: Long? = null

    fun begin(projectId: String, positionMillis: Long) {
        // A repeated begin for the same project keeps the first origin.
        if (this.projectId != projectId || originMillis == null) {
            this.projectId = projectId
            originMillis = positionMillis.coerceAtLeast(0L)
        }
    }

    fun stop(projectId: String, fallbackPositionMillis: Long): Long {
        // An origin stored for a different project is ignored, and the fallback is used instead.
        val remembered = originMillis?.takeIf { this.projectId == projectId }
        val result = remembered ?: fallbackPositionMillis.coerceAtLeast(0L)
        reset()
        return result
    }

    fun reset() {
        projectId = null
        originMillis = null
    }
}
